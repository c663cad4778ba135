package com.Garvalix.CoranRadio;

/**
 * Shows the track info dialog with only the item's title and source, and clears every other field
 * first.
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
        Radio124443.access$4200(radio);
        Radio124443.access$5000(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoSource = item.getSource();
        Radio124443.access$4600(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
