/*
 * Scrolls the track info view back to the saved vertical offset trackInfoScrollY, with the
 * horizontal offset fixed at 0.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class AltScrollToPositionRunnable implements Runnable {
    final Radio124494 radio;

    final ScrollView scrollView;

    AltScrollToPositionRunnable(Radio124494 radio, ScrollView scrollView) {
        super();
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        this.scrollView.scrollTo(0, this.radio.trackInfoScrollY);
    }
}
