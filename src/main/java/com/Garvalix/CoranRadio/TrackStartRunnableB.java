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
     * Same outcome as TrackMetadataCallbackB with a null lookup result, except that
     * updateTrackInfoButtons runs before the fields are filled.
     */
    @Override
    public void run() {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.updateTrackInfoButtons();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoLocation = item.getLocation();
        radio.refreshTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
