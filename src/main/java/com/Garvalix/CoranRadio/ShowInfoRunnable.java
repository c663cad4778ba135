package com.Garvalix.CoranRadio;

/**
 * Shows the info dialog with only the item's title and link; all other fields are blanked.
 */
final class ShowInfoRunnable implements Runnable {
    ShowInfoRunnable(Radio124494 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before the buttons refresh and dialog 2 is shown.
        this.radio.removeDialog(3);
        Radio124494.clearTrackInfo(this.radio);
        Radio124494.refreshPlaybackButtons(this.radio);
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoLink = this.item.getLink();
        Radio124494.prepareTrackInfoDialog(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    final Radio124494 radio;
    final AudioItem item;
}
