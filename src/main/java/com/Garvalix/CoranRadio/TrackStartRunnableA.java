package com.Garvalix.CoranRadio;

// Shows the track info dialog of Radio124487 without extra metadata.
final class TrackStartRunnableA implements Runnable {
    private final Radio124487 radio;
    private final AudioItem item;

    TrackStartRunnableA(Radio124487 radio, AudioItem item) {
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
        radio.infoTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoLocation = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
