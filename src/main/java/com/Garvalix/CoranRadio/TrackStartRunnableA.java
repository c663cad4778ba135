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
     * Same outcome as TrackMetadataCallbackA with a null lookup result, except that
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
