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
	public void onTrackInfoLoaded(TrackInfo info) {
		// A null info still opens the dialog: artist, album and year are blanked, and the saved
		// title and description are shown.
		radio.removeDialog(3);
		Radio124428.clearInfoLoading(radio);
		// always use saved title.
		radio.trackInfoTitle = item.getTitle(); 
		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";		
		}
		// don't retain previous metadata.
		radio.trackInfoShoutcast = "";
        // show track description.
		radio.trackInfoDescription = item.getDescription();
		// Views are refreshed from the new fields before dialog 2 is requested.
		Radio124428.refreshInfoViews(radio);
		// enable dialog
    	radio.showingTrackInfo = true;
		Radio124428.hideNowPlayingInfo(radio);
		// show dialog.
		radio.showDialog(2);
	}
}
