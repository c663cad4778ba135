/*
 * Shows the track info dialog from the item's saved title and description alone, after closing the
 * loading dialog and dropping the pending info request.
 */
package com.Garvalix.CoranRadio;

final class ItemErrorRunnable implements Runnable {
   final AudioItem item;
   final Radio124481 radio;


   ItemErrorRunnable(Radio124481 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoItem = null;
      this.radio.trackInfoTask = null;
      Radio124481 target = this.radio;
      String title = this.item.getTitle();
      target.trackInfoTitle = title;
      // Artist, album, year and server status are blanked so details from an earlier lookup never
      // appear beside this item.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.getDescription();
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
