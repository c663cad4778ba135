package com.Garvalix.CoranRadio;

import android.view.View;

final class BlinkRunnableAlt implements Runnable {

  BlinkRunnableAlt(Radio124493 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    // Each run flips the time view once. It does nothing without the view and never reposts
    // itself. uiFlag, otherwise unused, holds the blink phase.
    if (radio.timeView != null) {
      if (radio.uiFlag)
        radio.timeView.setVisibility(View.VISIBLE);
      else
        radio.timeView.setVisibility(View.INVISIBLE);
      radio.uiFlag = !radio.uiFlag;
    }
  }

  final Radio124493 radio;
}
