/*
 * Turns a stream-status lookup result for one item into the track info dialog contents. A usable
 * status builds a title with the current song and a five-line server summary, empties artist,
 * album and year, and shows dialog 2; a null or empty status clears the task and runs
 * UnableToGetInfoRunnable instead.
 */
package com.Garvalix.CoranRadio;

final class MetadataResultCallback2 implements MetadataCallback3 {

    @Override
    public void onMetadataResult(StreamStatus status) {
        // Both outcomes begin by closing dialog 3 and forgetting the pending item.
        this.radio.removeDialog(3);
        this.radio.pendingTrackInfoItem = null;
        boolean hasStatus = false;
        if(status != null) {
            if(status != StreamStatus.empty()) {
                hasStatus = true;
            }
        }

        if(hasStatus) {
            String lineSeparator = System.getProperty("line.separator");
            if(status.getSongTitle().length() > 0) {
                // A song title is appended after a blank line; an empty song title leaves just the
                // item's title.
                this.radio.trackInfoTitle = this.item.getTitle() + lineSeparator + lineSeparator + status.getSongTitle();
            }
            else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }

            String onlineStatus = "";
            // Any nonzero stream status counts as online, zero as offline.
            if(status.getStreamStatus() != 0) {
                onlineStatus = this.radio.getString(R.string.metadata_status_online);
            }
            else {
                onlineStatus = this.radio.getString(R.string.metadata_status_offline);
            }

            // Listener counts are boxed into format arguments; current and unique share one line.
            StringBuilder builder = new StringBuilder().append(onlineStatus).append(lineSeparator).append(this.radio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(status.getCurrentListeners()), Integer.valueOf(status.getUniqueListeners())})).append(lineSeparator).append(this.radio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(status.getPeakListeners())})).append(lineSeparator).append(this.radio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(status.getMaxListeners())})).append(lineSeparator);
            Object[] bitrateArgs = new Object[]{Integer.valueOf(status.getBitrate())};
            this.radio.trackInfoShoutcast = builder.append(this.radio.getString(R.string.metadata_bitrate, bitrateArgs)).toString();
        }
        else {
            // The stream's server could not be read: the screen says so.
            this.radio.trackInfoTask = null;
            // Runs synchronously, and the return leaves all dialog fields and showingTrackInfo
            // untouched.
            new UnableToGetInfoRunnable(this.radio).run();
            return;
        }

        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoTask = null;
        // All fields are set before showDialog, and the scroll offset is reset to the top.
        this.radio.showDialog(2);
    }

    final Radio124494 radio;
    final AudioItem item;

    MetadataResultCallback2(Radio124494 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
}
