package com.Garvalix.CoranRadio;

/* Callback for audio item track info */
final class PrepareCallback implements TrackInfoListener {
    final Radio124427 radio;
    final AudioItem item;
    PrepareCallback(Radio124427 radio,AudioItem item){
        this.radio=  radio;
        this.item = item;
    }
	@Override
	public void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.pendingInfoItem = null;
		radio.infoTask = null;
		// A null info means the track could not be read: the screen says so.
		if (info == null) {
			new NoTrackRunnable(radio).run();
			return;
		}
		// always use saved title.
		radio.trackInfoTitle = item.getTitle(); 
		radio.trackInfoArtist = info.getArtist();
		radio.trackInfoAlbum = info.getAlbum();
		radio.trackInfoYear = info.getYear();
		// don't retain previous metadata.
		radio.trackInfoShoutcast = "";
        // show track description.
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		// enable dialog
    	radio.showingTrackInfo = true;
		// show dialog.
		radio.showDialog(2);
	}
}
