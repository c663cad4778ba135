/*
 * Shows a live stream's server status in the track info dialog for one item, or a failure message
 * when the status is missing. In both cases it first closes the loading dialog and clears the
 * pending item and task.
 */
package com.Garvalix.CoranRadio;

final class MetadataResultCallback implements MetadataCallback3 {
    final Radio124436 radio;
    final AudioItem item;
    MetadataResultCallback(final Radio124436 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void onMetadataResult(final StreamStatus status) {
        this.radio.removeDialog(3);
        this.radio.trackInfoItem = null;
        // The shared empty status and null mean the server could not be read: the screen says so.
        if (status == null || status == StreamStatus.empty()) {
            this.radio.trackLoadTask = null;
            // Because of this return, the field writes below the if run only for a readable
            // status.
            new ToastErrorRunnable(this.radio).run();
            return;
        } else {
            final String newline = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0) {
                // With a song title, the dialog title becomes the item title, a blank line, then
                // the song title.
                this.radio.trackInfoTitle = this.item.getTitle() + newline + newline + status.getSongTitle();
            } else {
                this.radio.trackInfoTitle = this.item.getTitle();
            }
            // Five lines: online when the stream status is non-zero, then current and unique
            // listeners, peak, maximum and bitrate, with each int boxed into the format arguments.
            this.radio.trackInfoShoutcast = ((status.getStreamStatus() != 0)? this.radio.getString(R.string.metadata_status_online) : this.radio.getString(R.string.metadata_status_offline)) + newline + this.radio.getString(R.string.metadata_current_listeners, new Object[] { status.getCurrentListeners(), status.getUniqueListeners() }) + newline + this.radio.getString(R.string.metadata_peak_listeners, new Object[] { status.getPeakListeners() }) + newline + this.radio.getString(R.string.metadata_max_listeners, new Object[] { status.getMaxListeners() }) + newline + this.radio.getString(R.string.metadata_bitrate, new Object[] { status.getBitrate() });
        }
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoDescription = this.item.getDescription();

        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.trackLoadTask = null;
        this.radio.showDialog(2);
    }
}
