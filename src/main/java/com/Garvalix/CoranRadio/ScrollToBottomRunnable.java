/*
 * Scrolls a Radio124481 screen's view to the vertical offset in trackInfoScrollY, read when run,
 * with x fixed at 0.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class ScrollToBottomRunnable implements Runnable {
   final ScrollView scrollView;
   final Radio124481 radio;


   ScrollToBottomRunnable(Radio124481 radio, ScrollView scrollView) {
      this.radio = radio;
      this.scrollView = scrollView;
   }

   public final void run() {
      this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
   }
}
