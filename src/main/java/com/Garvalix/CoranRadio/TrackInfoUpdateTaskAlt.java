/*
 * Opens Radio124434 dialog 2 with only the item's title and description, blanking the artist,
 * album, year and status fields so no earlier values show. It first removes dialog 3 and clears
 * pendingItem and infoTask, so a new request can start.
 */
package com.Garvalix.CoranRadio;

final class TrackInfoUpdateTaskAlt implements Runnable{
    final Radio124434 radio;
    final AudioItem item;
    TrackInfoUpdateTaskAlt(final Radio124434 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void run() {
        this.radio.removeDialog(3);
        this.radio.pendingItem = null;
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        // The flag is raised and scroll reset before showDialog(2), so the dialog opens at the
        // top.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
