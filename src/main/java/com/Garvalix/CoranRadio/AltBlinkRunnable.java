package com.Garvalix.CoranRadio;

import android.view.View;

final class AltBlinkRunnable implements Runnable {
    final Radio124495 radio;

    AltBlinkRunnable(Radio124495 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void run() {
        // Toggles the label between VISIBLE (0) and INVISIBLE (4) on each run, using
        // isCacheResetAllowed as the phase.
        if(radio.timeCurrentView != null) {
            if(radio.isCacheResetAllowed)
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            else
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            radio.isCacheResetAllowed = !radio.isCacheResetAllowed;
        }
    }
}
