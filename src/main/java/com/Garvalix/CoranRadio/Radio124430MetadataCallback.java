/*
 * Fills the activity's track-info fields from one item's stream status and then shows dialog 2.
 * When a song title is present it follows the item title after a blank line, and
 * trackInfoShoutcast gets one line each for online state, current and unique listeners, peak
 * listeners, maximum listeners and bitrate. Artist, album and year are emptied and the description
 * comes from the item. A null or empty status clears trackInfoTask and hands off to
 * TrackInfoErrorTask without touching the fields.
 */
package com.Garvalix.CoranRadio;

/* Stream metadata callback */
final class Radio124430MetadataCallback implements MetadataCallback3 {
    final Radio124430 radio;
    final AudioItem item;
    Radio124430MetadataCallback(Radio124430 radio, AudioItem current){
            this.radio = radio;
        this.item = current;
    }
	@Override
	public void onMetadataResult(StreamStatus status) {
		// Done first so both the success and failure paths drop pendingItem.
		radio.removeDialog(3);
		radio.pendingItem = null;
		// StreamStatus.empty(), the same as null, means the server could not be read.
		if (status != null && status != StreamStatus.empty()) {
			final String newline = System.getProperty("line.separator");
			// Show track info with metadata if present.
	        if (status.getSongTitle().length() > 0) {
	        	radio.trackInfoTitle = item.getTitle() + newline + newline + status.getSongTitle();
	        }
	        else {
	        	radio.trackInfoTitle = item.getTitle(); 
	        }
            final StringBuilder sb = new StringBuilder();
            // Any nonzero stream status shows as online; only 0 gives offline.
            sb.append( (status.getStreamStatus()!= 0) ? 
            		radio.getString(R.string.metadata_status_online)
                    : radio.getString(R.string.metadata_status_offline));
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
		}
		else {
	        // no status: the screen says it is unable to get track info.
			radio.trackInfoTask = null;
			new TrackInfoErrorTask(radio).run();
			return;
		}
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
		// Zero resets the saved offset so the next view starts at the top.
		radio.trackInfoScrollY = 0;
		// enable dialog
    	radio.showingTrackInfo = true;
		radio.trackInfoTask = null;
		// run dialog
		radio.showDialog(2);
	}
}
