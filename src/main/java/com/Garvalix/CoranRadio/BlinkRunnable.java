package com.Garvalix.CoranRadio;

import android.view.View;

/**
 * Each run flips timeCurrentView between visible and invisible; autoplayPending holds the state for
 * the next run.
 */
final class BlinkRunnable implements Runnable {

    /** The radio. */
    final Radio124443 radio;

    BlinkRunnable(Radio124443 radioStation) {
        radio = radioStation;
    }

    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.autoplayPending) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.autoplayPending = !radio.autoplayPending;
        }
    }

}
