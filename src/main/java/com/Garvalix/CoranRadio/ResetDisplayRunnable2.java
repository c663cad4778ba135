package com.Garvalix.CoranRadio;

/**
 * Shows the track info dialog with only the item's title and description, and clears every other
 * field first.
 */
final class ResetDisplayRunnable2 implements Runnable {

    final Radio124443 radio;
    final AudioItem    item;

    ResetDisplayRunnable2(Radio124443 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.pendingTrack = null;
        radio.infoTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
