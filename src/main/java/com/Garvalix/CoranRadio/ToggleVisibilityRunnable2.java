/*
 * Each run shows timeText when debugFlag is true and hides it otherwise, then inverts debugFlag,
 * so successive runs alternate between shown and hidden.
 */
package com.Garvalix.CoranRadio;

import android.view.View;

// Toggles the time text of Radio124490 between visible and invisible.
final class ToggleVisibilityRunnable2 implements Runnable {
    private final Radio124490 radio;

    ToggleVisibilityRunnable2(Radio124490 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        // When timeText is null, debugFlag is also left unchanged.
        if (radio.timeText != null) {
            if (radio.debugFlag) {
                radio.timeText.setVisibility(View.VISIBLE);
            } else {
                radio.timeText.setVisibility(View.INVISIBLE);
            }
            radio.debugFlag = !radio.debugFlag;
        }
    }
}
