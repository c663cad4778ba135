/*
 * Scrolls a Radio124436 screen's view to the vertical offset in trackInfoScrollY, read when run,
 * with x at 0.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable{
    final Radio124436 radio;
    final ScrollView view;

    ScrollToEndRunnable(final Radio124436 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.view = scrollView;
    }

    public final void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
