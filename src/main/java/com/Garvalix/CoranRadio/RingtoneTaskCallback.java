/*
 * Turns a live stream's status for one AudioItem into the track-info fields of a Radio124481
 * screen, then opens dialog 2. The dialog's title and description come from the item, and the
 * listener and bitrate lines come from the StreamStatus. Every field, including trackInfoTask, is
 * written before showDialog(2) is called.
 */
package com.Garvalix.CoranRadio;

final class RingtoneTaskCallback implements MetadataCallback3 {
   final AudioItem item;
   final Radio124481 radio;


   RingtoneTaskCallback(Radio124481 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * Fills the track-info fields from the stream status and shows dialog 2, or says the info
    * could not be got; dialog 3 is closed first whatever the result.
    */
   public final void onMetadataResult(StreamStatus status) {
      this.radio.removeDialog(3);
      // Cleared on both paths, so no item stays pending once a result has come in.
      this.radio.trackInfoItem = null;
      // A null status and StreamStatus.empty() mean the server could not be read: the screen
      // says so instead of showing dialog 2.
      if(status != null && status != StreamStatus.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         // With item title "Live stream" and song "X", the title reads "Live stream", a blank
         // line, then "X". An empty song title leaves just the item title.
         if(status.getSongTitle().length() > 0) {
            StringBuilder titleBuilder = new StringBuilder();
            String title = this.item.getTitle();
            String fullTitle = titleBuilder.append(title).append(lineSeparator).append(lineSeparator).append(status.getSongTitle()).toString();
            this.radio.trackInfoTitle = fullTitle;
         } else {
            this.radio.trackInfoTitle = this.item.getTitle();
         }

         String statusText;
         // A nonzero stream status counts as online and zero as offline.
         if(status.getStreamStatus() != 0) {
            statusText = this.radio.getString(R.string.metadata_status_online);
         } else {
            statusText = this.radio.getString(R.string.metadata_status_offline);
         }

         // Current and unique listeners fill one string, in that argument order.
         String currentText = this.radio.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(status.getCurrentListeners()), Integer.valueOf(status.getUniqueListeners())});
         String peakText = this.radio.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(status.getPeakListeners())});
         String maxText = this.radio.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(status.getMaxListeners())});
         String bitrateText = this.radio.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(status.getBitrate())});
         this.radio.trackInfoShoutcast = new StringBuilder().append(statusText).append(lineSeparator).append(currentText).append(lineSeparator).append(peakText).append(lineSeparator).append(maxText).append(lineSeparator).append(bitrateText).toString();
         // A stream has no tags here, so artist, album and year are blanked and no earlier values
         // remain.
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
         this.radio.trackInfoDescription = this.item.getDescription();
         // Starts the dialog's text at the top; the scroll runnables read this offset.
         this.radio.trackInfoScrollY = 0;
         this.radio.showingTrackInfo = true;
         this.radio.trackInfoTask = null;
         this.radio.showDialog(2);
      } else {
         this.radio.trackInfoTask = null;
         // Runs synchronously on the calling thread rather than being posted.
         new NoPlaylistRunnable(this.radio).run();
      }
   }
}
