package com.Garvalix.CoranRadio;

/* Stream status callback: the live stream's server status in the track info dialog. */
final class ResultCallback implements MetadataCallback3 {
    final Radio124427 radio;
    final AudioItem item;
    ResultCallback(Radio124427 radio,AudioItem current){
        this.radio = radio;
        this.item = current;
    }
	@Override
	public void onMetadataResult(StreamStatus status) {
		// Closes the loading dialog and clears the loading state first, for both outcomes.
		radio.removeDialog(3);
		radio.pendingInfoItem = null;
		radio.infoTask = null;
		// StreamStatus.empty() means the server could not be read: the screen says so.
		if (status == null || status == StreamStatus.empty()) {
			new NoTrackRunnable(radio).run();
			return;
		}
		final String newline = System.getProperty("line.separator");
		// show metadata if present.
        if (status.getSongTitle().length() > 0) {
        	// Example: item title "Station" and song title "Song" give "Station", a blank
        	// line, then "Song".
        	radio.trackInfoTitle = item.getTitle() + newline + newline + status.getSongTitle();
        }
        else {
        	radio.trackInfoTitle = item.getTitle(); 
        }
        final StringBuilder sb = new StringBuilder();
        // Any non-zero stream status counts as online.
        sb.append( (status.getStreamStatus() != 0) ? 
        		radio.getString(R.string.metadata_status_online) : 
        		radio.getString(R.string.metadata_status_offline));
        sb.append(newline);
        sb.append(radio.getString(R.string.metadata_current_listeners, 
        		status.getCurrentListeners(), status.getUniqueListeners()));
        sb.append(newline);
        sb.append(radio.getString(R.string.metadata_peak_listeners, 
                status.getPeakListeners()));
        sb.append(newline);
        sb.append(radio.getString(R.string.metadata_max_listeners, 
                status.getMaxListeners()));
        sb.append(newline);
        sb.append(radio.getString(R.string.metadata_bitrate, 
                status.getBitrate())); 
        radio.trackInfoShoutcast = sb.toString();
        // Stream results carry no artist, album or year, so these are blanked to drop earlier
        // values.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		// enable dialog
    	radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
