/*
 * Takes the tag info fetched for one playlist item, fills the Radio124433 track-info fields from
 * it and shows dialog 2. On failure, it shows an error toast instead.
 */
package com.Garvalix.CoranRadio;

final class TrackInfoCallback implements TrackInfoListener {
    final Radio124433 radio;
    final AudioItem item;
    TrackInfoCallback(final Radio124433 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows the fetched tag info. A null result means the source could not be read, and the screen
     * says so.
     */
    public final void onTrackInfo(final TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.pendingItem = null;
        // The title is set even on the null path, before the toast.
        this.radio.trackInfoTitle = this.item.getTitle();
        if (info != null) {
            this.radio.trackInfoArtist = info.getArtist();
            this.radio.trackInfoAlbum = info.getAlbum();
            this.radio.trackInfoYear = info.getYear();
        } else {
            this.radio.loadTask = null;
            new TrackInfoErrorToastTask(this.radio).run();
            return;
        }

        // Stream status text is blanked, since this path has only tag info.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.loadTask = null;
        this.radio.showDialog(2);
    }
}
