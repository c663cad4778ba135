/*
 * Each run flips the time view, VISIBLE when extraFlag is true and INVISIBLE otherwise, then
 * inverts the flag, so repeated runs make it blink.
 */
package com.Garvalix.CoranRadio;

import android.view.View;

final class Radio124436ProgressTimerListener implements Runnable {
    final Radio124436 radio;
    Radio124436ProgressTimerListener(final Radio124436 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (this.radio.currentTimeView != null) {
            if (this.radio.extraFlag) {
                this.radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.radio.extraFlag = !this.radio.extraFlag;
        }

    }
}
