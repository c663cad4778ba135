/*
 * Receives the result of a stream status lookup for one item and turns it into the track info
 * screen. It first removes dialog 3 and clears trackInfoItem. It then either reports failure
 * through TrackInfoErrorRunnableB or fills the trackInfo fields on radio and shows dialog 2. Both
 * paths clear itemTask.
 */
package com.Garvalix.CoranRadio;

// Shoutcast metadata callback for stream item (Radio124490).
final class ShoutcastMetadataCallback implements MetadataCallback3 {
    private final Radio124490 radio;
    private final AudioItem item;

    ShoutcastMetadataCallback(Radio124490 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadataResult(StreamStatus status) {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        // The != test compares references, so only the instance returned by StreamStatus.empty()
        // counts as empty. Both that instance and null mean the server could not be read: the
        // screen says so.
        if (status != null && status != StreamStatus.empty()) {
            String lineSep = System.getProperty("line.separator");
            // Example: item title News and song title Intro give News, a blank line, then Intro.
            // An empty song title leaves just News.
            if (status.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + lineSep + lineSep + status.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // Any nonzero stream status counts as online, and 0 gives the offline text.
            String statusStr = status.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline);
            // Five lines, one per value, joined with the platform line separator.
            radio.trackInfoShoutcast = statusStr + lineSep
                    + radio.getString(R.string.metadata_current_listeners, status.getCurrentListeners(), status.getUniqueListeners()) + lineSep
                    + radio.getString(R.string.metadata_peak_listeners, status.getPeakListeners()) + lineSep
                    + radio.getString(R.string.metadata_max_listeners, status.getMaxListeners()) + lineSep
                    + radio.getString(R.string.metadata_bitrate, status.getBitrate());
        } else {
            radio.itemTask = null;
            // The error runnable is run inline on the current thread, not posted.
            new TrackInfoErrorRunnableB(radio).run();
            return;
        }
        // Artist, album and year are blanked, and the saved scroll offset returns to 0 before
        // dialog 2 opens.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.itemTask = null;
        radio.showDialog(2);
    }
}
