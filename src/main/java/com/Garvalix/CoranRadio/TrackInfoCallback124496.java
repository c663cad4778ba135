package com.Garvalix.CoranRadio;

/**
 * Fills the info fields from the loaded track info, then removes dialog 3 and shows dialog 2.
 */
final class TrackInfoCallback124496
  implements TrackInfoListener
{
  final Radio124496 radio;
  final AudioItem item;

  TrackInfoCallback124496(Radio124496 paramRadio, AudioItem paramAudioItem)
  {
    radio = paramRadio;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
  {
    radio.removeDialog(3);
    Radio124496.access$4200(radio);
    radio.infoTitle = item.getTitle();
    // Null track info leaves artist, album and year blank; title and location still come from the
    // item.
    if (paramTrackInfo != null)
    {
      radio.infoArtist = paramTrackInfo.getArtist();
      radio.infoAlbum = paramTrackInfo.getAlbum();
      radio.infoYear = paramTrackInfo.getYear();
    }
    else
    {
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoYear = "";
    }
    // Cleared so no earlier status remains.
    radio.infoStatus = "";
    radio.infoLocation = item.getLocation();
    Radio124496.access$4600(radio);
    radio.infoDialogShown = true;
    Radio124496.access$5000(radio);
    radio.showDialog(2);
  }
}
