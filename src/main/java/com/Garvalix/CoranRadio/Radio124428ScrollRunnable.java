package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

/* restores the saved scroll position of the track info view */
final class Radio124428ScrollRunnable implements Runnable {
    final Radio124428 radio;
    final ScrollView scrollView;
    Radio124428ScrollRunnable(Radio124428 radio, ScrollView view){
            this.radio = radio;
        scrollView = view;
    }
	/**
	 * Reads trackInfoScrollY when run, not at construction; the x offset is always 0.
	 */
	@Override
	public final void run() {
		// restore saved scroll position.
		scrollView.scrollTo(0, radio.trackInfoScrollY); // only vertical
	}
}
