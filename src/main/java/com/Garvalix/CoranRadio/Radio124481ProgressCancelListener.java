/*
 * When dialog 3 is cancelled, cancels the running track-info task, clears it and the pending item,
 * and removes the dialog; with no task nothing happens.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class Radio124481ProgressCancelListener implements DialogInterface.OnCancelListener {

   final Radio124481 radio;


   Radio124481ProgressCancelListener(Radio124481 radio) {
      this.radio = radio;
   }

   public final void onCancel(DialogInterface dialog) {
      if(this.radio.trackInfoTask != null) {
         this.radio.trackInfoTask.cancel(true);
         this.radio.trackInfoTask = null;
         this.radio.trackInfoItem = null;
         this.radio.removeDialog(3);
      }
   }
}
