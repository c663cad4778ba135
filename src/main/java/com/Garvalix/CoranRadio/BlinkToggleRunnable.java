/*
 * Each run flips radio.timeCurrentView between visible and invisible, with radio.unusedFlag
 * holding the state the next run applies. When the view is null the run does nothing, and the flag
 * keeps its value.
 */
package com.Garvalix.CoranRadio;

import android.view.View;

final class BlinkToggleRunnable implements Runnable {

    /** The radio. */
    final Radio124478 radio;

    BlinkToggleRunnable(Radio124478 radioStation) {
        radio = radioStation;
    }

    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.unusedFlag) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            radio.unusedFlag = !radio.unusedFlag;
        }
    }

}
