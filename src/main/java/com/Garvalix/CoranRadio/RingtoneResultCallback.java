package com.Garvalix.CoranRadio;

final class RingtoneResultCallback implements TrackInfoListener {
   final AudioItem item;
   final Radio124481 radio;


   RingtoneResultCallback(Radio124481 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * Shows dialog 2 with the item title and its artist, album and year, or says the info could
    * not be got.
    */
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.trackInfoItem = null;
      // Null info means the track could not be read: the screen says so instead of showing
      // dialog 2.
      if(info == null) {
         this.radio.trackInfoTask = null;
         new NoPlaylistRunnable(this.radio).run();
         return;
      }
      Radio124481 target = this.radio;
      String value = this.item.getTitle();
      target.trackInfoTitle = value;
      target = this.radio;
      value = info.getArtist();
      target.trackInfoArtist = value;
      target = this.radio;
      value = info.getAlbum();
      target.trackInfoAlbum = value;
      target = this.radio;
      value = info.getYear();
      target.trackInfoYear = value;

      // The stream block is always cleared; this result carries no stream status.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.getDescription();
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.trackInfoTask = null;
      this.radio.showDialog(2);
   }
}
