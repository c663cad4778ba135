package com.Garvalix.CoranRadio;

// Fills the track info dialog of Radio124490 from the looked-up metadata.
final class TrackMetadataCallbackB implements TrackInfoListener {
    private final Radio124490 radio;
    private final AudioItem item;

    TrackMetadataCallbackB(Radio124490 radio, AudioItem item) {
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
            radio.itemTask = null;
            new TrackInfoErrorRunnableB(radio).run();
            return;
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2). DialogOkClickListenerB and DialogCancelListenerB clear it
        // again when the dialog closes.
        radio.showingTrackInfo = true;
        radio.itemTask = null;
        radio.showDialog(2);
    }
}
