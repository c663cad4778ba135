package com.Garvalix.CoranRadio;

import android.view.View;

/**
 * Each run flips timeCurrentView once between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the view's
 * layout space, so nothing shifts.
 */
final class BlinkRunnable124496
  implements Runnable
{
  final Radio124496 radio;

  BlinkRunnable124496(Radio124496 paramRadio)
  {
    radio = paramRadio;
  }
  
  @Override
  public final void run()
  {
    if (radio.timeCurrentView != null)
    {
      if (radio.dirty) {
        radio.timeCurrentView.setVisibility(View.VISIBLE);
      } else {
        radio.timeCurrentView.setVisibility(View.INVISIBLE);
      }
      radio.dirty = !radio.dirty;
    }
  }
}
