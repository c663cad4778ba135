package com.Garvalix.CoranRadio;

/**
 * Shows track tags from info, or blanks when info is null. The shoutcast text is always cleared.
 */
final class InfoResultCallback implements TrackInfoListener {

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio124494.clearTrackInfo(this.radio);
        // The title always comes from the item, never from info.
        this.radio.trackInfoTitle = this.item.getTitle();
        if(info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoLink = this.item.getLink();
        Radio124494.prepareTrackInfoDialog(this.radio);
        this.radio.showingTrackInfo = true;
        Radio124494.refreshPlaybackButtons(this.radio);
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
