package com.Garvalix.CoranRadio;

final class TrackInfoUpdateTask implements Runnable{
    final Radio124433 radio;
    final AudioItem item;
    TrackInfoUpdateTask(final Radio124433 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Opens the dialog with just the item's title and description. All tag and status fields are blanked
     * so no earlier values show.
     */
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingItem = null;
        this.radio.loadTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
