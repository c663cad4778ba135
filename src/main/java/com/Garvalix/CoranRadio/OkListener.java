/*
 * Clears the activity's track info flag on a click of the info dialog, whichever button was
 * pressed.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class OkListener implements DialogInterface.OnClickListener {
   final Radio124481 radio;


   OkListener(Radio124481 radio) {
      this.radio = radio;
   }

   public final void onClick(DialogInterface dialog, int which) {
      this.radio.showingTrackInfo = false;
   }
}
