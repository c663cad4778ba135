package com.Garvalix.CoranRadio;

/**
 * Shows the info dialog with only the item's title and location. Every other field is blanked, so
 * no earlier values carry over.
 */
final class TrackInfoFallback124495
  implements Runnable
{
  final Radio124495 radio;
  final AudioItem item;

  TrackInfoFallback124495(Radio124495 paramRadio, AudioItem paramAudioItem)
  {
    radio = paramRadio;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio124495.access$4200(radio);
    Radio124495.access$5000(radio);
    radio.infoTitle = item.getTitle();
    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoYear = "";
    radio.infoStatus = "";
    radio.infoLocation = item.getLocation();
    Radio124495.access$4600(radio);
    radio.infoDialogShown = true;
    radio.showDialog(2);
  }
}
