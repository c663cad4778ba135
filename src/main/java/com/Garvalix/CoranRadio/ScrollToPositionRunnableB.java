/*
 * When run, moves the ScrollView to x 0 and to the y offset currently held in
 * radio.trackInfoScrollY, so later changes to that field are honoured.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

// ScrollView scroll runnable for Radio124490 track info.
final class ScrollToPositionRunnableB implements Runnable {
    private final Radio124490 radio;
    private final ScrollView scrollView;

    ScrollToPositionRunnableB(Radio124490 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
