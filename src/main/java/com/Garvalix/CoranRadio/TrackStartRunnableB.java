package com.Garvalix.CoranRadio;

// Shows the track info dialog of Radio124490 without extra metadata.
final class TrackStartRunnableB implements Runnable {
    private final Radio124490 radio;
    private final AudioItem item;

    TrackStartRunnableB(Radio124490 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fills the dialog from the item alone (title and description); the task is cleared
     * before the fields are filled.
     */
    @Override
    public void run() {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.itemTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
