package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class ScrollToEndRunnable124496
  implements Runnable
{
  final Radio124496 radio;
  final ScrollView scrollView;

  ScrollToEndRunnable124496(Radio124496 paramRadio, ScrollView paramScrollView)
  {
    radio = paramRadio;
    scrollView = paramScrollView;
  }
  
  @Override
  public final void run()
  {
    // Scrolls to the saved offset trackInfoScrollY, not to the bottom; x always stays 0.
    scrollView.scrollTo(0, radio.trackInfoScrollY);
  }
}
