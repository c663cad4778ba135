package com.Garvalix.CoranRadio;

final class VisibilityToggleRunnableAlt implements Runnable {
   final Radio124487 radio;


   VisibilityToggleRunnableAlt(Radio124487 radio) {
      this.radio = radio;
   }

   /**
    * Each run shows or hides the time view, then flips blinkOn, so successive runs make it blink.
    */
   public final void run() {
      boolean toggled;
      if(this.radio.timeCurrentView != null) {
         Radio124487 activity = this.radio;
         if(activity.blinkOn) {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the layout space.
            activity.timeCurrentView.setVisibility(0);
         } else {
            activity.timeCurrentView.setVisibility(4);
         }

         if(!this.radio.blinkOn) {
            toggled = true;
         } else {
            toggled = false;
         }

         this.radio.blinkOn = toggled;
      }

   }
}
