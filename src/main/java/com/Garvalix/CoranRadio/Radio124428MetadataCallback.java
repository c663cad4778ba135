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
	public void onMetadataLoaded(StreamStatus status) {
		// Closes the loading dialog and clears the loading state first, for both the metadata and
		// the empty outcome.
		radio.removeDialog(3);
		Radio124428.clearInfoLoading(radio);
		// StreamStatus.none() is handled like null: only the item title is shown and the stats
		// text is emptied.
		if (status != null && status != StreamStatus.none()) {
			final String newline = System.getProperty("line.separator");
			// show metadata if present.
	        if (status.getStreamTitle().length() > 0) {
	        	// Example: item title "Station" and stream title "Song" give "Station", a blank
	        	// line, then "Song".
	        	radio.trackInfoTitle = item.getTitle() + newline + newline + status.getStreamTitle();
	        }
	        else {
	        	radio.trackInfoTitle = item.getTitle(); 
	        }
            final StringBuilder sb = new StringBuilder();
            // Any non-zero online status counts as online.
            sb.append( (status.getOnlineStatus() != 0) ? 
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
	        // empty metadata
			radio.trackInfoTitle = item.getTitle(); 
			radio.trackInfoShoutcast = "";
		}
        // Stream results carry no artist, album or year, so these are blanked to drop earlier
        // values.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
		Radio124428.refreshInfoViews(radio);
		// enable dialog
    	radio.showingTrackInfo = true;
		Radio124428.hideNowPlayingInfo(radio);
		radio.showDialog(2);
	}
}
