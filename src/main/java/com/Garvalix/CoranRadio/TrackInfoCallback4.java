package com.Garvalix.CoranRadio;

/**
 * Fills the info dialog from a track info reply, then shows dialog 2; a missing reply gives the
 * "unable to get track info" toast instead.
 */
final class TrackInfoCallback4 implements TrackInfoListener {
  TrackInfoCallback4(Radio124492 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.pendingTrack = null;
    radio.trackInfoTitle = item.getTitle();
    // A null reply means the track could not be read: the screen says so.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.getArtist();
      radio.trackInfoAlbum = trackInfo.getAlbum();
      radio.trackInfoYear = trackInfo.getYear();
    } else {
      radio.infoTask = null;
      new ToastErrorRunnable2(radio).run();
      return;
    }
    // A track reply has no stream status, so the status text is always cleared.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.infoTask = null;
    radio.showDialog(2);
  }

  final Radio124492 radio;
  final AudioItem item;
}
