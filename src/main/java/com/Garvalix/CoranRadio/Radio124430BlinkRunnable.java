package com.Garvalix.CoranRadio;

import android.view.View;

final class Radio124430BlinkRunnable implements Runnable {
    final Radio124430 radio;
    Radio124430BlinkRunnable(Radio124430 radio){
        this.radio = radio;
    }
	@Override
	public final void run() {
		// A null time view skips the toggle, so blinkState only flips while the view exists.
		if (radio.timeCurrentView != null){
			if (radio.blinkState) {
				radio.timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				radio.timeCurrentView.setVisibility(View.INVISIBLE);
			}
			radio.blinkState = ! radio.blinkState;
		}
	}
}
