/*
 * Each run flips the Radio124434 current-time view between visible and invisible, so repeated
 * posting makes it blink. pendingUpdate names the state applied now and is inverted after. When
 * the view is null, neither the view nor the flag changes.
 */
package com.Garvalix.CoranRadio;

import android.view.View;

final class VisibilityToggleTaskAlt implements Runnable {
    final Radio124434 radio;
    VisibilityToggleTaskAlt(final Radio124434 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (this.radio.timeCurrentView != null) {
            if (this.radio.pendingUpdate) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            this.radio.pendingUpdate = !this.radio.pendingUpdate;
        }

    }
}
