package com.Garvalix.CoranRadio;

final class TrackInfoUpdateTask implements Runnable{
    final Radio124433 radio;
    final AudioItem item;
    TrackInfoUpdateTask(final Radio124433 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Opens the dialog with just the item's title and image. All tag and status fields are blanked
     * so no earlier values show.
     */
    public final void run() {
        this.radio.removeDialog(3);
        Radio124433.access$4200(this.radio);
        Radio124433.access$5000(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoArtwork = this.item.getImageUrl();
        Radio124433.access$4600(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
