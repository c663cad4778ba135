/*
 * Handles the result of a stream status lookup for one item. It always removes dialog 3 and clears
 * the radio's pendingItem first. A usable status fills the radio's track info fields and shows
 * dialog 2. A null or empty status clears trackInfoTask and shows the error toast instead.
 */
package com.Garvalix.CoranRadio;

final class MetadataCallback124496
  implements MetadataCallback3
{
  final Radio124496 radio;
  /**
   * The item the lookup was started for; its title and description go into the dialog.
   */
  final AudioItem item;

  MetadataCallback124496(Radio124496 paramRadio, AudioItem paramAudioItem)
  {
    radio = paramRadio;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataResult(StreamStatus status)
  {
    radio.removeDialog(3);
    radio.pendingItem = null;
    // A null or empty status gives the "unable to get track info" toast instead of the dialog.
    if ((status != null) && (status != StreamStatus.empty()))
    {
      // Two separators in a row leave a blank line between item title and song title, for example
      // "Station", blank line, "Song".
      String str = System.getProperty("line.separator");
      // An empty song title leaves the item title on its own.
      if (status.getSongTitle().length() > 0) {
        radio.trackInfoTitle = item.getTitle() + str + str + status.getSongTitle();
      } else {
        radio.trackInfoTitle = item.getTitle();
      }
      // Lines in order: online when getStreamStatus is nonzero, otherwise offline; then current
      // and unique listeners, peak listeners, maximum listeners and bitrate.
      radio.trackInfoShoutcast = new StringBuilder()
          .append(status.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online)
          : radio.getString(R.string.metadata_status_offline)).append(str)
          .append(radio.getString(R.string.metadata_current_listeners, Integer.valueOf(status.getCurrentListeners()),
          Integer.valueOf(status.getUniqueListeners()))).append(str)
          .append(radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(status.getPeakListeners()))).append(str)
          .append(radio.getString(R.string.metadata_max_listeners, Integer.valueOf(status.getMaxListeners()))).append(str)
          .append(radio.getString(R.string.metadata_bitrate, Integer.valueOf(status.getBitrate()))).toString();
    }
    else
    {
      // The stream's server could not be read: the screen says so.
      radio.trackInfoTask = null;
      new TrackInfoErrorToast124496(radio).run();
      return;
    }
    // A stream status carries no artist, album or year, so these are blanked and earlier values
    // cannot show.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoDescription = item.getDescription();
    // The dialog's scroll offset restarts at the top for each new result.
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.trackInfoTask = null;
    radio.showDialog(2);
  }
}
