/*
 * Runnable that scrolls the given ScrollView to x 0 and Radio124433's trackInfoScrollY, reading
 * that value when it runs rather than when it is created.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable{
    final Radio124433 radio;
    final ScrollView view;

    ScrollToPositionTask(final Radio124433 radio, final ScrollView scrollView) {
        this.radio = radio;
        this.view = scrollView;
    }

    public final void run() {
        this.view.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
