/*
 * Failure path for track info on a Radio124483 screen: closes dialog 3 and shows a long toast
 * saying the info could not be got.
 */
package com.Garvalix.CoranRadio;

import android.widget.Toast;

final class TrackInfoErrorRunnable2 implements Runnable {
   final Radio124483 radio;


   TrackInfoErrorRunnable2(Radio124483 radio) {
      this.radio = radio;
   }

   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
