package com.Garvalix.CoranRadio;

/**
 * Fills the info dialog from a track info reply, then shows dialog 2.
 */
final class TrackInfoCallbackAlt2 implements TrackInfoListener {

  TrackInfoCallbackAlt2(Radio124493 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio124493.access$4200(radio);
    radio.infoTitle = item.getTitle();
    // A null reply leaves artist, album and genre blank rather than null.
    if (trackInfo != null) {
      radio.infoArtist = trackInfo.getArtist();
      radio.infoAlbum = trackInfo.getAlbum();
      radio.infoGenre = trackInfo.getGenre();
    } else {
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoGenre = "";
    }
    // A track reply has no stream status, so the status text is always cleared.
    radio.infoStatus = "";
    radio.infoLocation = item.getLocation();
    Radio124493.access$4600(radio);
    radio.infoDialogVisible = true;
    Radio124493.access$5000(radio);
    radio.showDialog(2);
  }

  final Radio124493 radio;
  final AudioItem item;
}
