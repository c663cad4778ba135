package com.Garvalix.CoranRadio;

/**
 * Shows the info dialog with only the item's title and location. Every other field is blanked, so
 * no earlier values carry over.
 */
final class TrackInfoFallback124496
  implements Runnable
{
  final Radio124496 radio;
  final AudioItem item;

  TrackInfoFallback124496(Radio124496 paramRadio, AudioItem paramAudioItem)
  {
    radio = paramRadio;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio124496.access$4200(radio);
    Radio124496.access$5000(radio);
    radio.infoTitle = item.getTitle();
    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoYear = "";
    radio.infoStatus = "";
    radio.infoLocation = item.getLocation();
    Radio124496.access$4600(radio);
    radio.infoDialogShown = true;
    radio.showDialog(2);
  }
}
