package com.Garvalix.CoranRadio;

/**
 * Shows dialog 2 with only the item title and location; every other info field is blanked.
 */
final class TrackUpdateRunnable implements Runnable {
  TrackUpdateRunnable(Radio124492 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio124492.access$4200(radio);
    Radio124492.access$5000(radio);
    radio.infoTitle = item.getTitle();
    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoGenre = "";
    radio.infoStatus = "";
    radio.infoLocation = item.getLocation();
    Radio124492.access$4600(radio);
    radio.infoDialogVisible = true;
    radio.showDialog(2);
  }

  final Radio124492 radio;
  final AudioItem item;
}
