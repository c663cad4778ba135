/*
 * Restores a saved vertical scroll: each run scrolls the given view to x 0 and to the activity's
 * trackInfoScrollY as read at that moment.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
  ScrollRunnable(Radio124492 radio, ScrollView scrollView) {
    this.radio = radio;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    scrollView.scrollTo(0, radio.trackInfoScrollY);
  }

  final Radio124492 radio;
  final ScrollView scrollView;
}
