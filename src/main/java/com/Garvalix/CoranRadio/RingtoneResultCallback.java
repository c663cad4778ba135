package com.Garvalix.CoranRadio;

final class RingtoneResultCallback implements TrackInfoListener {
   final AudioItem item;
   final Radio124481 radio;


   RingtoneResultCallback(Radio124481 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   /**
    * Shows dialog 2 with the item title and, when info is present, its artist, album and year.
    */
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.trackInfoItem = null;
      Radio124481 target = this.radio;
      String value = this.item.getTitle();
      target.trackInfoTitle = value;
      // Null info blanks those three fields so an earlier track's values do not show.
      if(info != null) {
         target = this.radio;
         value = info.getArtist();
         target.trackInfoArtist = value;
         target = this.radio;
         value = info.getAlbum();
         target.trackInfoAlbum = value;
         target = this.radio;
         value = info.getYear();
         target.trackInfoYear = value;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // The stream block is always cleared; this result carries no stream status.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.getDescription();
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      this.radio.trackInfoTask = null;
      this.radio.showDialog(2);
   }
}
