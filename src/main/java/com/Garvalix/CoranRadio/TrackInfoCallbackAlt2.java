package com.Garvalix.CoranRadio;

/**
 * Fills the info dialog from a track info reply, then shows dialog 2; a missing reply gives the
 * "unable to get track info" toast instead.
 */
final class TrackInfoCallbackAlt2 implements TrackInfoListener {

  TrackInfoCallbackAlt2(Radio124493 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.getTitle();
    // A null reply means the track could not be read: the screen says so.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.getArtist();
      radio.trackInfoAlbum = trackInfo.getAlbum();
      radio.trackInfoYear = trackInfo.getYear();
    } else {
      radio.trackInfoLoader = null;
      new ToastErrorRunnableAlt(radio).run();
      return;
    }
    // A track reply has no stream status, so the status text is always cleared.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.trackInfoLoader = null;
    radio.showDialog(2);
  }

  final Radio124493 radio;
  final AudioItem item;
}
