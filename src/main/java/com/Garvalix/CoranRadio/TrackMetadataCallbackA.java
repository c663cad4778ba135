package com.Garvalix.CoranRadio;

// Fills the track info dialog of Radio124487 from the looked-up metadata.
final class TrackMetadataCallbackA implements TrackInfoListener {
    private final Radio124487 radio;
    private final AudioItem item;

    TrackMetadataCallbackA(Radio124487 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Progress dialog 3 is removed before result dialog 2 is shown. A null trackInfo still opens
     * the dialog, with artist, album and year left blank.
     */
    @Override
    public void onMetadataResult(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoLocation = item.getLocation();
        radio.refreshTrackInfoDisplay();
        // Set before showDialog(2). DialogOkClickListenerA and DialogCancelListenerA clear it
        // again when the dialog closes.
        radio.showingTrackInfo = true;
        radio.updateTrackInfoButtons();
        radio.showDialog(2);
    }
}
