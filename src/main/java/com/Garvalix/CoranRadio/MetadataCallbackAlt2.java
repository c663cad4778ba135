package com.Garvalix.CoranRadio;

/**
 * Fills the info dialog fields from one item's stream status reply, then shows dialog 2; a missing
 * status gives the "unable to get track info" toast instead.
 */
final class MetadataCallbackAlt2 implements MetadataCallback3 {
  MetadataCallbackAlt2(Radio124493 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadataResult(StreamStatus status) {
    radio.removeDialog(3);
    radio.trackInfoItem = null;

    // Compared by identity, so only null or the shared empty() instance counts as no status; then
    // the stream's server could not be read, and the screen says so.
    if (status == null || status == StreamStatus.empty()) {
      radio.trackInfoLoader = null;
      new ToastErrorRunnableAlt(radio).run();
      return;
    } else {
      String newLine = System.getProperty("line.separator");
      // A song title follows the item title after a blank line, e.g. "Title" + two separators +
      // "Song".
      if (status.getSongTitle().length() > 0)
        radio.trackInfoTitle = item.getTitle() + newLine + newLine + status.getSongTitle();
      else
        radio.trackInfoTitle = item.getTitle();
      // Any non-zero status reads as online.
      radio.trackInfoShoutcast = new StringBuilder().append(status.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)).append(newLine).append(radio.getString(R.string.metadata_current_listeners, new Object[] {
        Integer.valueOf(status.getCurrentListeners()), Integer.valueOf(status.getUniqueListeners())
      })).append(newLine).append(radio.getString(R.string.metadata_peak_listeners, new Object[] {
        Integer.valueOf(status.getPeakListeners())
      })).append(newLine).append(radio.getString(R.string.metadata_max_listeners, new Object[] {
        Integer.valueOf(status.getMaxListeners())
      })).append(newLine).append(radio.getString(R.string.metadata_bitrate, new Object[] {
        Integer.valueOf(status.getBitrate())
      })).toString();
    }

    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoDescription = item.getDescription();
    radio.trackInfoScrollY = 0;

    radio.showingTrackInfo = true;
    radio.trackInfoLoader = null;
    radio.showDialog(2);
  }

  final Radio124493 radio;
  final AudioItem item;
}
