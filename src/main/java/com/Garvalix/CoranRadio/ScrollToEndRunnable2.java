/*
 * Restores a Radio124437 screen's scroll view to the vertical offset stored in trackInfoScrollY,
 * read at run time, with the horizontal offset at 0.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class ScrollToEndRunnable2 implements Runnable {

    /** The activity. */
    final Radio124437 activity;

    /** The scroll view. */
    final ScrollView scrollView;

    ScrollToEndRunnable2(Radio124437 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
