package com.Garvalix.CoranRadio;

import android.view.View;

final class TimerCallback implements Runnable {
   final Radio124481 radio;

   TimerCallback(Radio124481 radio) {
      this.radio = radio;
   }

   /**
    * Each run shows or hides the time view, then flips pendingRefresh, so successive runs make it
    * blink.
    */
   public final void run() {
      boolean toggled;
      if(this.radio.timeView != null) {
         Radio124481 activity = this.radio;
         if(activity.pendingRefresh) {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the layout space.
            activity.timeView.setVisibility(View.VISIBLE);
         } else {
            activity.timeView.setVisibility(View.INVISIBLE);
         }

         toggled = this.radio.pendingRefresh;
         if(!toggled) {
            toggled = true;
         } else {
            toggled = false;
         }

         this.radio.pendingRefresh = toggled;
      }

   }
}
