/*
 * Opens the track info dialog for an item from its title and description alone, with no lookup. It
 * closes dialog 3, clears the pending item and task, empties artist, album, year and server text
 * so no older values show, resets the scroll to the top and shows dialog 2.
 */
package com.Garvalix.CoranRadio;

final class ShowInfoRunnable implements Runnable {
    ShowInfoRunnable(Radio124494 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final Radio124494 radio;
    final AudioItem item;
}
