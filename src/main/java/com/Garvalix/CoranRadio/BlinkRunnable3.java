/*
 * Each run flips the time label: visible when pendingRefresh is true, invisible when false, then
 * inverts the flag. A missing label leaves the flag as is, and the runnable never reposts itself.
 */
package com.Garvalix.CoranRadio;

import android.view.View;

final class BlinkRunnable3 implements Runnable {
    BlinkRunnable3(Radio124494 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void run() {
        if(this.radio.timeText != null) {
            if(this.radio.pendingRefresh) {
                this.radio.timeText.setVisibility(View.VISIBLE);
            }
            else {
                this.radio.timeText.setVisibility(View.INVISIBLE);
            }

            this.radio.pendingRefresh = !this.radio.pendingRefresh;
        }
    }

    final Radio124494 radio;
}
