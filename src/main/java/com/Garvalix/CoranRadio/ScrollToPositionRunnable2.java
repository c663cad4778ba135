/*
 * Scrolls the given view vertically to the screen's trackInfoScrollY with x held at 0; the offset
 * is read when run, not when built.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class ScrollToPositionRunnable2 implements Runnable {
   final ScrollView scrollView;
   final Radio124483 radio;


   ScrollToPositionRunnable2(Radio124483 radio, ScrollView scrollView) {
      this.radio = radio;
      this.scrollView = scrollView;
   }

   public final void run() {
      this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
   }
}
