/*
 * Each run sets timeCurrentView visible or invisible from blinkState and then flips the flag, so
 * repeated runs make the time blink.
 */
package com.Garvalix.CoranRadio;

import android.view.View;

final class Radio124428BlinkRunnable implements Runnable {
    final Radio124428 radio;
    Radio124428BlinkRunnable(Radio124428 radio){
        this.radio = radio;
    }
	@Override
	public final void run() {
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
