package com.Garvalix.CoranRadio;

/**
 * Fills the info dialog fields from one item's stream status reply, then shows dialog 2.
 */
final class MetadataCallbackAlt2 implements MetadataCallback3 {
  MetadataCallbackAlt2(Radio124493 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStreamStatus(StreamStatus status) {
    radio.removeDialog(3);
    Radio124493.access$4200(radio);

    // Compared by identity, so only null or the shared empty() instance counts as no status; then
    // only the item title is shown.
    if (status == null || status == StreamStatus.empty()) {
      radio.infoTitle = item.getTitle();
      radio.infoStatus = "";
    } else {
      String newLine = System.getProperty("line.separator");
      // A song title follows the item title after a blank line, e.g. "Title" + two separators +
      // "Song".
      if (status.getSongTitle().length() > 0)
        radio.infoTitle = item.getTitle() + newLine + newLine + status.getSongTitle();
      else
        radio.infoTitle = item.getTitle();
      // Any non-zero status reads as online.
      radio.infoStatus = new StringBuilder().append(status.getStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)).append(newLine).append(radio.getString(R.string.metadata_current_listeners, new Object[] {
        Integer.valueOf(status.getCurrentListeners()), Integer.valueOf(status.getUniqueListeners())
      })).append(newLine).append(radio.getString(R.string.metadata_peak_listeners, new Object[] {
        Integer.valueOf(status.getPeakListeners())
      })).append(newLine).append(radio.getString(R.string.metadata_max_listeners, new Object[] {
        Integer.valueOf(status.getMaxListeners())
      })).append(newLine).append(radio.getString(R.string.metadata_bitrate, new Object[] {
        Integer.valueOf(status.getBitrate())
      })).toString();
    }

    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoGenre = "";
    radio.infoLocation = item.getLocation();
    Radio124493.access$4600(radio);

    radio.infoDialogVisible = true;
    Radio124493.access$5000(radio);
    radio.showDialog(2);
  }

  final Radio124493 radio;
  final AudioItem item;
}
