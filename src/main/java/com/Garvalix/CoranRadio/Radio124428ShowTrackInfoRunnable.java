package com.Garvalix.CoranRadio;

/* Shows the track info dialog with the item's saved details. */
final class Radio124428ShowTrackInfoRunnable implements Runnable {
    final Radio124428 radio;
    final AudioItem item;
    Radio124428ShowTrackInfoRunnable(Radio124428 radio, AudioItem current){
        this.radio = radio;
        this.item = current;
    }
	@Override
	public void run() {
		// Skips any fetch: closes loading dialog 3 and fills the dialog from the item alone.
		// Artist, album, year and stream stats are blanked.
		radio.removeDialog(3);
		radio.pendingItem = null;
		radio.infoTask = null;
		// always use saved title and description.
		radio.trackInfoTitle = item.getTitle(); 
		// don't retain previous metadata.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.trackInfoScrollY = 0;
		// enable dialog
    	radio.showingTrackInfo = true;
		// we will show the dialog box
		radio.showDialog(2);
	}
}
