/*
 * Turns a stream-status lookup result for one item into the contents of the track info dialog. A
 * usable status fills the title and a five-line server summary, clears the tag fields and opens
 * dialog 2; a null or empty status instead clears the task and runs the error toast runnable.
 */
package com.Garvalix.CoranRadio;

final class AltMetadataResultCallback implements MetadataCallback3 {
    final AudioItem item;

    final Radio124495 radio;
    AltMetadataResultCallback(Radio124495 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onMetadataResult(StreamStatus status)
    {

        // Dialog 3 is removed and trackInfoItem cleared first, so both outcomes finish the pending
        // lookup.
        this.radio.removeDialog(3);
        this.radio.trackInfoItem = null;
        int hasStatus = 0;
        if (status != null)
        {
            if (status != StreamStatus.empty())
            {
                hasStatus = 1;
            }
        }

        if (hasStatus != 0)
        {
            String lineSeparator = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0)
            {
                // A title Station with song Song gives Station, two line separators, then Song.
                radio.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + status.getSongTitle();
            }
            else
            {
                radio.trackInfoTitle = item.getTitle();
            }

            String onlineStatus = "";
            // Any nonzero stream status selects the online text; zero selects offline.
            if (status.getStreamStatus() != 0)
            {
                onlineStatus = radio.getString(R.string.metadata_status_online);
            }
            else
            {
                onlineStatus = radio.getString(R.string.metadata_status_offline);
            }

            // Online state, current and unique listeners, peak, max and bitrate, each from a
            // formatted string resource and separated by line separators.
            radio.trackInfoShoutcast = new StringBuilder().append(onlineStatus).append(lineSeparator).append(radio.getString(R.string.metadata_current_listeners
                    , new Object[]{status.getCurrentListeners(), status.getUniqueListeners()})).append(lineSeparator).append(radio.getString(R.string.metadata_peak_listeners
                    , new Object[]{status.getPeakListeners()})).append(lineSeparator).append(radio.getString(R.string.metadata_max_listeners
                    , new Object[]{status.getMaxListeners()})).append(lineSeparator).append(radio.getString(R.string.metadata_bitrate
                    , new Object[]{status.getBitrate()})).toString();
        }
        else
        {
            // The stream's server could not be read: the screen says so.
            radio.trackInfoTask = null;
            new TrackInfoErrorToast124495(radio).run();
            // Returning here leaves the dialog fields and showingTrackInfo unchanged.
            return;
        }

        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        this.radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        this.radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
