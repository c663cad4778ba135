/*
 * When run, scrolls the given ScrollView to the activity's saved trackInfoScrollY, with the
 * horizontal offset fixed at zero.
 */
package com.Garvalix.CoranRadio;

import android.widget.ScrollView;

final class Radio124427ScrollRunnable implements Runnable {
    final Radio124427 radio;
    final ScrollView scrollView;
    Radio124427ScrollRunnable(Radio124427 radio, ScrollView view){
    	this.radio = radio;
        scrollView = view;
    }
	@Override
	public final void run() {
		// restore saved scroll position.
		scrollView.scrollTo(0, radio.trackInfoScrollY); // only vertical
	}
}
