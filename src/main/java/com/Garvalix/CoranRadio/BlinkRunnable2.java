package com.Garvalix.CoranRadio;

import android.view.View;

final class BlinkRunnable2 implements Runnable {
  BlinkRunnable2(Radio124492 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    // Each run flips the time view once. It does nothing without the view and never reposts
    // itself. needsListRefresh, otherwise unused, holds the blink phase.
    if (radio.timeCurrentView != null) {
      if (radio.needsListRefresh)
        radio.timeCurrentView.setVisibility(View.VISIBLE);
      else
        radio.timeCurrentView.setVisibility(View.INVISIBLE);
      radio.needsListRefresh = !radio.needsListRefresh;
    }
  }

  final Radio124492 radio;
}
