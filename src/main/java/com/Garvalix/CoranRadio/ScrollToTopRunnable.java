/*
 * Scrolls a Radio124478 screen's view to the offset in trackInfoScrollY, read when run, with x at
 * 0.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class ScrollToTopRunnable implements Runnable {

    final Radio124478 radio;
    final ScrollView   view;

    ScrollToTopRunnable(Radio124478 radio, ScrollView view) {
        this.radio = radio;
        this.view = view;
    }

    @Override
    public void run() {
        view.scrollTo(0, radio.trackInfoScrollY);
    }

}
