/*
 * Clears the activity's track info flag whenever the info dialog is cancelled.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
   final Radio124481 radio;


   CancelListener(Radio124481 radio) {
      this.radio = radio;
   }

   public final void onCancel(DialogInterface dialog) {
      this.radio.showingTrackInfo = false;
   }
}
