package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class ScrollToEndRunnable124495
  implements Runnable
{
  final Radio124495 radio;
  final ScrollView scrollView;

  ScrollToEndRunnable124495(Radio124495 paramRadio, ScrollView paramScrollView)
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
