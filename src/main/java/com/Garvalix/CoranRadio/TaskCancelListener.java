/*
 * When its dialog is cancelled, stops a running track-info loader with cancel(true), forgets the
 * pending item and removes dialog 3. With no loader running, it does nothing.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {

   final Radio124483 radio;


   TaskCancelListener(Radio124483 radio) {
      this.radio = radio;
   }

   public final void onCancel(DialogInterface dialog) {
      if(this.radio.trackInfoLoader != null) {
         this.radio.trackInfoLoader.cancel(true);
         // Cleared so the result listeners and later requests see no loader in flight.
         this.radio.trackInfoLoader = null;
         this.radio.pendingTrackItem = null;
         this.radio.removeDialog(3);
      }
   }
}
