package com.Garvalix.CoranRadio;

import android.view.View;

/** Blinks the time: run by the screen's ProgressTimer while the player is paused. */
final class ProgressCallback implements Runnable {
    final Radio124427 radio;
    ProgressCallback(Radio124427 radio){
        this.radio = radio;
    }
	@Override
	public final void run() {
		// A null time view skips the toggle, so the phase only flips while the view exists.
		if (radio.currentTimeView != null){
			if (radio.unusedFlag) {
				radio.currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				radio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			radio.unusedFlag = ! radio.unusedFlag;
		}
	}
}
