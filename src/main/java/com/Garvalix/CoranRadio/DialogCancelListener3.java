/*
 * Clears the screen's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
   final Radio124483 radio;


   DialogCancelListener3(Radio124483 radio) {
      this.radio = radio;
   }

   public final void onCancel(DialogInterface dialog) {
      this.radio.showingTrackInfo = false;
   }
}
