package com.Garvalix.CoranRadio;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast; the track info fields are not touched.
 */
final class NoTrackRunnable implements Runnable {
    final Radio124427 radio;
    NoTrackRunnable(Radio124427 radio){
        this.radio = radio;
    }
	@Override
	public final void run() {
		// dismiss loading dialog if open.
		radio.removeDialog(3);
		// show info failure message as toast
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
