package com.Garvalix.CoranRadio;

/**
 * Shows dialog 2 with only the item title and description; every other info field is blanked.
 */
final class TrackUpdateRunnable implements Runnable {
  TrackUpdateRunnable(Radio124492 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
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

  final Radio124492 radio;
  final AudioItem item;
}
