package com.Garvalix.CoranRadio;

final class TrackInfoCallbackAlt implements TrackInfoListener {
    final Radio124434 radio;
    final AudioItem item;
    TrackInfoCallbackAlt(final Radio124434 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the fetched tag info. A null result means the track could not be read: the screen
     * says so instead of opening the dialog.
     */
    public final void onTrackInfo(final TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.pendingItem = null;
        if (info == null) {
            this.radio.infoTask = null;
            new TrackInfoErrorToastTaskAlt(this.radio).run();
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
        this.radio.infoTask = null;
        this.radio.showDialog(2);
    }
}
