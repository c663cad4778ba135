package com.Garvalix.CoranRadio;

final class TrackInfoCallbackAlt implements TrackInfoListener {
    final Radio124434 radio;
    final AudioItem item;
    TrackInfoCallbackAlt(final Radio124434 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the fetched tag info. A null result still opens the dialog, with artist, album and
     * year left blank.
     */
    public final void onTrackInfoReceived(final TrackInfo info) {
        this.radio.removeDialog(3);
        Radio124434.access$4200(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        if (info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // The status block comes only from stream metadata, so it is cleared here.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoArtwork = this.item.getImageUrl();
        Radio124434.access$4600(this.radio);
        this.radio.showingTrackInfo = true;
        Radio124434.access$5000(this.radio);
        this.radio.showDialog(2);
    }
}
