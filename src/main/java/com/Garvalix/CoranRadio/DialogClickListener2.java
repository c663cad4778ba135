/*
 * Clears the screen's showingTrackInfo flag when any button of its dialog is pressed; `which` is
 * ignored.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
   final Radio124483 radio;


   DialogClickListener2(Radio124483 radio) {
      this.radio = radio;
   }

   public final void onClick(DialogInterface dialog, int which) {
      this.radio.showingTrackInfo = false;
   }
}
