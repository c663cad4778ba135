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
     * Progress dialog 3 is removed before result dialog 2 is shown. A null trackInfo means the
     * tags could not be read: the screen says so instead.
     */
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.getTitle();
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.infoTask = null;
            new TrackInfoErrorRunnableA(radio).run();
            return;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoLocation = item.getDescription();
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2). DialogOkClickListenerA and DialogCancelListenerA clear it
        // again when the dialog closes.
        radio.showingTrackInfo = true;
        radio.infoTask = null;
        radio.showDialog(2);
    }
}
