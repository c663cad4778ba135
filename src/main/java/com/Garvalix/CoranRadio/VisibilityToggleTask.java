/*
 * Each run flips the Radio124433 current-time view between visible and invisible, so posting it
 * repeatedly makes the view blink. blinkVisible holds the state to apply on this run and is
 * inverted afterwards. Without a time view, nothing changes, including the flag.
 */
package com.Garvalix.CoranRadio;

import android.view.View;

final class VisibilityToggleTask implements Runnable {
    final Radio124433 radio;
    VisibilityToggleTask(final Radio124433 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (this.radio.timeCurrentView != null) {
            if (this.radio.blinkVisible) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.radio.blinkVisible = !this.radio.blinkVisible;
        }

    }
}
