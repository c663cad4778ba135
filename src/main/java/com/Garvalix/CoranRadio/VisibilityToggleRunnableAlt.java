/*
 * One blink step for a Radio124487 screen's time view. It is visible when blinkOn is true and
 * invisible otherwise, with its space kept. blinkOn is then inverted so the following run reverses
 * it. A null view leaves everything unchanged.
 */
package com.Garvalix.CoranRadio;

import android.view.View;

final class VisibilityToggleRunnableAlt implements Runnable {
   final Radio124487 radio;


   VisibilityToggleRunnableAlt(Radio124487 radio) {
      this.radio = radio;
   }

   public final void run() {
      boolean toggled;
      if(this.radio.timeCurrentView != null) {
         Radio124487 activity = this.radio;
         if(activity.blinkOn) {
            activity.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            activity.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         // Example: blinkOn false hides the view now and becomes true for the next run.
         if(!this.radio.blinkOn) {
            toggled = true;
         } else {
            toggled = false;
         }

         this.radio.blinkOn = toggled;
      }

   }
}
