package com.Garvalix.CoranRadio;

final class TrackInfoCallback2 implements TrackInfoListener {
    final Radio124436 radio;
    final AudioItem item;
    TrackInfoCallback2(final Radio124436 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the fetched tag info. A null result means the track could not be read: the screen
     * says so instead of opening the dialog.
     */
    public final void onTrackInfo(final TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.trackInfoItem = null;
        if (info == null) {
            this.radio.trackLoadTask = null;
            new ToastErrorRunnable(this.radio).run();
            return;
        }
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = info.getArtist();
        this.radio.trackInfoAlbum = info.getAlbum();
        this.radio.trackInfoYear = info.getYear();

        // The status block comes only from stream metadata, so it is cleared here.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackLoadTask = null;
        this.radio.showDialog(2);
    }
}
