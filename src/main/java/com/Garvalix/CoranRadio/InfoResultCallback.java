package com.Garvalix.CoranRadio;

/**
 * Shows track tags from info; a null info gives the "unable to get track info" toast instead. The
 * shoutcast text is always cleared.
 */
final class InfoResultCallback implements TrackInfoListener {

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.pendingTrackInfoItem = null;
        // The title always comes from the item, never from info.
        this.radio.trackInfoTitle = this.item.getTitle();
        if(info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        }
        else {
            // The track could not be read: the screen says so.
            this.radio.trackInfoTask = null;
            new UnableToGetInfoRunnable(this.radio).run();
            return;
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoTask = null;
        this.radio.showDialog(2);
    }

    InfoResultCallback(Radio124494 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    final Radio124494 radio;
    final AudioItem item;
}
