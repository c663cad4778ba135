package com.Garvalix.CoranRadio;

/**
 * Shows dialog 2 with only the item title and description, after blanking every other info field.
 */
final class TrackUpdateRunnableAlt implements Runnable {

  TrackUpdateRunnableAlt(Radio124493 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoItem = null;
    radio.trackInfoLoader = null;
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

  final Radio124493 radio;
  final AudioItem item;
}
