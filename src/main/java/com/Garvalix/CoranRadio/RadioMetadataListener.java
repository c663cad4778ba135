/*
 * Turns a stream status lookup for one playlist item into the track info dialog of a Radio124443
 * screen. It closes dialog 3 and clears pendingTrack first. With no usable status it hands off to
 * TrackInfoErrorRunnable. Otherwise it fills radio's trackInfo fields and shows dialog 2.
 * radio.infoTask is cleared on both paths, so the lookup counts as finished either way.
 */
package com.Garvalix.CoranRadio;

final class RadioMetadataListener implements MetadataCallback3 {

    final Radio124443 radio;
    final AudioItem    item;

    RadioMetadataListener(Radio124443 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadataResult(StreamStatus status) {
        radio.removeDialog(3);
        radio.pendingTrack = null;
        // A null or empty status means the server could not be read: the screen says so.
        if (status == null || status == StreamStatus.empty()) {
            radio.infoTask = null;
            // The runnable is run directly, not posted, so the error toast appears on the thread
            // that delivered this result.
            new TrackInfoErrorRunnable(radio).run();
            return;
        } else {
            String newLine = System.getProperty("line.separator");
            // The song title is appended after a blank line only when it is non-empty. For
            // example, item title "Station" with song "Song" gives "Station", an empty line, then
            // "Song".
            if (status.getSongTitle().length() > 0) {
                radio.trackInfoTitle = new StringBuilder().append(item.getTitle()).append(newLine).append(newLine)
                        .append(status.getSongTitle()).toString();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // The status text is five lines built from string resources. Online or offline is
            // chosen by getStreamStatus() != 0, followed by current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            radio.trackInfoShoutcast = new StringBuilder()
                    .append((status.getStreamStatus() != 0) ? radio.getString(R.string.metadata_status_online)
                            : radio.getString(R.string.metadata_status_offline)).append(newLine)
                    .append(radio.getString(R.string.metadata_current_listeners, status.getCurrentListeners(),
                            status.getUniqueListeners()))
                    .append(newLine).append(radio.getString(R.string.metadata_peak_listeners, status.getPeakListeners()))
                    .append(newLine).append(radio.getString(R.string.metadata_max_listeners, status.getMaxListeners()))
                    .append(newLine).append(radio.getString(R.string.metadata_bitrate, status.getBitrate())).toString();
        }
        // This path fills no album, artist or year, so they are blanked to keep values from an
        // earlier lookup out of the dialog. The scroll position is reset to the top.
        radio.trackInfoAlbum = "";
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2); DialogClickListener and
        // DialogCancelListener2 clear it again.
        radio.showingTrackInfo = true;
        radio.infoTask = null;
        radio.showDialog(2);
    }
}
