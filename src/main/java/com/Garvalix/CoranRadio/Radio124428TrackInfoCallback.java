package com.Garvalix.CoranRadio;

/* Callback for audio item track info */
final class Radio124428TrackInfoCallback implements TrackInfoListener {
    final Radio124428 radio;
    final AudioItem item;
    Radio124428TrackInfoCallback(Radio124428 radio,AudioItem item){
        this.radio=  radio;
        this.item = item;
    }
	@Override
	public void onTrackInfo(TrackInfo info) {
		// A null info means the track could not be read: the screen says so.
		radio.removeDialog(3);
		radio.pendingItem = null;
		// always use saved title.
		radio.trackInfoTitle = item.getTitle(); 
		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		}
		else {
			radio.infoTask = null;
			new Radio124428UnableToGetInfoRunnable(radio).run();
			return;
		}
		// don't retain previous metadata.
		radio.trackInfoShoutcast = "";
        // show track description.
		radio.trackInfoDescription = item.getDescription();
		// Views are refreshed from the new fields before dialog 2 is requested.
		radio.trackInfoScrollY = 0;
		// enable dialog
    	radio.showingTrackInfo = true;
		radio.infoTask = null;
		// show dialog.
		radio.showDialog(2);
	}
}
