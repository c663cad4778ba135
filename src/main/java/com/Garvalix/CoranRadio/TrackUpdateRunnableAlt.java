package com.Garvalix.CoranRadio;

/**
 * Shows dialog 2 with only the item title and location, after blanking every other info field.
 */
final class TrackUpdateRunnableAlt implements Runnable {

  TrackUpdateRunnableAlt(Radio124493 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio124493.access$4200(radio);
    Radio124493.access$5000(radio);
    radio.infoTitle = item.getTitle();
    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoGenre = "";
    radio.infoStatus = "";
    radio.infoLocation = item.getLocation();
    Radio124493.access$4600(radio);
    radio.infoDialogVisible = true;
    radio.showDialog(2);
  }

  final Radio124493 radio;
  final AudioItem item;
}
