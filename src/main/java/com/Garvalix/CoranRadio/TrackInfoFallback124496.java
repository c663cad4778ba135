package com.Garvalix.CoranRadio;

/**
 * Shows the info dialog with only the item's title and description. Every other field is blanked, so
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
    radio.pendingItem = null;
    radio.trackInfoTask = null;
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
}
