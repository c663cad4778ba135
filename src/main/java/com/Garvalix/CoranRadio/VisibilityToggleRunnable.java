/*
 * One blink step for the current-time view: it shows the view when hasOptionsMenu is true and
 * hides it otherwise, keeping its layout space. It then flips that flag so the next run does the
 * opposite. Nothing happens while the view is null.
 */
package com.Garvalix.CoranRadio;

import android.view.View;

final class VisibilityToggleRunnable implements Runnable {
   final Radio124483 radio;

   VisibilityToggleRunnable(Radio124483 radio) {
      this.radio = radio;
   }

   public final void run() {
      boolean toggled;
      if(this.radio.timeCurrentView != null) {
         Radio124483 activity = this.radio;
         if(activity.hasOptionsMenu) {
            activity.timeCurrentView.setVisibility(View.VISIBLE);
         } else {
            activity.timeCurrentView.setVisibility(View.INVISIBLE);
         }

         toggled = this.radio.hasOptionsMenu;
         // Example: a true flag shows the view and becomes false, so the next run hides it.
         if(!toggled) {
            toggled = true;
         } else {
            toggled = false;
         }

         this.radio.hasOptionsMenu = toggled;
      }

   }
}
