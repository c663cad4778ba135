package com.Garvalix.CoranRadio;

/**
 * Fills the info fields from the loaded track info, then removes dialog 3 and shows dialog 2.
 */
final class TrackInfoCallback124495
  implements TrackInfoListener
{
  final Radio124495 radio;
  final AudioItem item;

  TrackInfoCallback124495(Radio124495 paramRadio, AudioItem paramAudioItem)
  {
    radio = paramRadio;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    radio.removeDialog(3);
    radio.trackInfoItem = null;
    radio.trackInfoTitle = item.getTitle();
    // Null track info gives the "unable to get track info" toast instead of the dialog.
    if (paramTrackInfo != null)
    {
      radio.trackInfoArtist = paramTrackInfo.getArtist();
      radio.trackInfoAlbum = paramTrackInfo.getAlbum();
      radio.trackInfoYear = paramTrackInfo.getYear();
    }
    else
    {
      // The track could not be read: the screen says so.
      radio.trackInfoTask = null;
      new TrackInfoErrorToast124495(radio).run();
      return;
    }
    // Cleared so no earlier status remains.
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.getDescription();
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.trackInfoTask = null;
    radio.showDialog(2);
  }
}
