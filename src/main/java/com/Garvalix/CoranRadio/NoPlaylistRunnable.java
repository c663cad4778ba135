/*
 * Closes dialog 3, then shows a long toast saying the track info could not be fetched; no track
 * info field is changed.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class NoPlaylistRunnable implements Runnable {
   final Radio124481 radio;


   NoPlaylistRunnable(Radio124481 radio) {
      this.radio = radio;
   }

   public final void run() {
      this.radio.removeDialog(3);
      // The loading dialog is closed first.
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
