package com.Garvalix.CoranRadio;

final class TrackInfoUpdateTaskAlt implements Runnable{
    final Radio124434 radio;
    final AudioItem item;
    TrackInfoUpdateTaskAlt(final Radio124434 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Opens the dialog with just the item's title and image. All tag and status fields are blanked
     * so no earlier values show.
     */
    public final void run() {
        this.radio.removeDialog(3);
        Radio124434.access$4200(this.radio);
        Radio124434.access$5000(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoArtwork = this.item.getImageUrl();
        Radio124434.access$4600(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
