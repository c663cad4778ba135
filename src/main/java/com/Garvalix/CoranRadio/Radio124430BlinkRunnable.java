package com.Garvalix.CoranRadio;

import android.view.View;

final class Radio124430BlinkRunnable implements Runnable {
    final Radio124430 radio;
    Radio124430BlinkRunnable(Radio124430 radio){
        this.radio = radio;
    }
	@Override
	public final void run() {
		// A null time view skips the toggle, so the phase only flips while the view exists.
		if (radio.timeView != null){
			if (radio.dirty) {
				radio.timeView.setVisibility(View.VISIBLE);
			}
			else {
				radio.timeView.setVisibility(View.INVISIBLE);
			}
			radio.dirty = ! radio.dirty;
		}
	}
}
