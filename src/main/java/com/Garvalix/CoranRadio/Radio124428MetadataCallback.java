/*
 * Turns one item's stream status into the activity's track-info fields, then shows dialog 2. A
 * readable status gives a title with the song title added after a blank line when one exists, plus
 * a text block of online state, listener counts and bitrate. Artist, album and year are cleared
 * and the description comes from the item. A null or empty status instead clears infoTask and runs
 * Radio124428UnableToGetInfoRunnable, which removes dialog 3 and shows a failure toast.
 */
package com.Garvalix.CoranRadio;

/* Stream metadata callback */
final class Radio124428MetadataCallback implements MetadataCallback3 {
    final Radio124428 radio;
    final AudioItem item;
    Radio124428MetadataCallback(Radio124428 radio,AudioItem current){
        this.radio = radio;
        this.item = current;
    }
	@Override
	public void onMetadataResult(StreamStatus status) {
		// Runs before the status check, so pendingItem is cleared on success and failure alike.
		radio.removeDialog(3);
		radio.pendingItem = null;
		// StreamStatus.empty() is handled like null: the server could not be read.
		if (status != null && status != StreamStatus.empty()) {
			final String newline = System.getProperty("line.separator");
			// show metadata if present.
	        if (status.getSongTitle().length() > 0) {
	        	radio.trackInfoTitle = item.getTitle() + newline + newline + status.getSongTitle();
	        }
	        else {
	        	radio.trackInfoTitle = item.getTitle(); 
	        }
            final StringBuilder sb = new StringBuilder();
            // A stream status of 0 reads offline; any other value reads online.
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
		}
		else {
	        // no status: the screen says it is unable to get track info.
			radio.infoTask = null;
			new Radio124428UnableToGetInfoRunnable(radio).run();
			return;
		}
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
		// Zero makes the scroll runnable put the new text at its top.
		radio.trackInfoScrollY = 0;
		// enable dialog
    	radio.showingTrackInfo = true;
		radio.infoTask = null;
		radio.showDialog(2);
	}
}
