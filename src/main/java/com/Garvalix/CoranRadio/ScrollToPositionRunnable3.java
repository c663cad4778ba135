/*
 * Scrolls the track info view to the saved vertical offset trackInfoScrollY, with the horizontal
 * offset fixed at 0.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class ScrollToPositionRunnable3 implements Runnable {
    ScrollToPositionRunnable3(Radio124493 radio, ScrollView scrollView) {
        super();
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }

    final Radio124493 radio;
    final ScrollView scrollView;
}
