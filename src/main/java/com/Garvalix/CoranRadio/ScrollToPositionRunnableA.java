/*
 * Scrolls the given ScrollView to the vertical offset saved in radio.trackInfoScrollY with
 * horizontal offset 0, reading the field when run, not when constructed.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

// ScrollView scroll runnable for Radio124487 track info.
final class ScrollToPositionRunnableA implements Runnable {
    private final Radio124487 radio;
    private final ScrollView scrollView;

    ScrollToPositionRunnableA(Radio124487 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
