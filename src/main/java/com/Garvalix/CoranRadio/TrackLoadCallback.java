/*
 * Receives a stream's server status for one audio item. It removes dialog 3 and clears
 * trackInfoItem. With a status it builds the title and the listener summary into trackShoutcast,
 * blanks the tag fields and shows dialog 2. With no status it clears trackInfoLoader and runs
 * ResetTrackTask for the failure toast.
 */
package com.Garvalix.CoranRadio;

final class TrackLoadCallback implements MetadataCallback3
{
    TrackLoadCallback(Radio124432 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(StreamStatus status)
    {
        radio.removeDialog(3);
        radio.trackInfoItem = null;
        // A null or none status means the server could not be read: the screen says so.
        if(status != null && status != StreamStatus.empty())
        {
            // The platform line separator joins every line of the title and the summary.
            String separator = System.getProperty("line.separator");
            // A song title puts a blank line after the item title: "Station", separator,
            // separator, "Song". An empty song title leaves just the item title.
            if(status.getSongTitle().length() > 0)
                radio.trackTitleInfo = item.getTitle() + separator + separator + status.getSongTitle();
            else
                radio.trackTitleInfo = item.getTitle();
            StringBuilder info = new StringBuilder();
            String statusText;
            // Any nonzero stream status counts as online; only 0 is offline.
            if(status.getStreamStatus() != 0)
                statusText = radio.getString(R.string.metadata_status_online);
            else
                statusText = radio.getString(R.string.metadata_status_offline);
            info.append(statusText);
            info.append(separator);
            // The current-listeners string takes two arguments, current then unique, for example
            // 12 and 9.
            Object currentArgs[] = new Object[2];
            currentArgs[0] = Integer.valueOf(status.getCurrentListeners());
            currentArgs[1] = Integer.valueOf(status.getUniqueListeners());
            info.append(radio.getString(R.string.metadata_current_listeners, currentArgs));
            info.append(separator);
            Object peakArgs[] = new Object[1];
            peakArgs[0] = Integer.valueOf(status.getPeakListeners());
            info.append(radio.getString(R.string.metadata_peak_listeners, peakArgs));
            info.append(separator);
            Object maxArgs[] = new Object[1];
            maxArgs[0] = Integer.valueOf(status.getMaxListeners());
            info.append(radio.getString(R.string.metadata_max_listeners, maxArgs));
            info.append(separator);
            Object bitrateArgs[] = new Object[1];
            bitrateArgs[0] = Integer.valueOf(status.getBitrate());
            info.append(radio.getString(R.string.metadata_bitrate, bitrateArgs));
            // The result has five lines (status, current, peak, max, bitrate) with no trailing
            // separator.
            radio.trackShoutcast = info.toString();
        } else
        {
            radio.trackInfoLoader = null;
            new ResetTrackTask(radio).run();
            return;
        }
        // The tag fields are shared with TrackFetchCallback, so they are blanked to keep earlier
        // tag data out of a stream's dialog.
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoLoader = null;
        radio.showDialog(2);
    }

    private final Radio124432 radio;
    private final AudioItem item;
}
