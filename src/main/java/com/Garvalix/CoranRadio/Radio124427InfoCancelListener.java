package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

/* Resets the track info flag when the dialog is cancelled */
final class Radio124427InfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio124427 radio;
    Radio124427InfoCancelListener(Radio124427 radio){
        this.radio = radio;
    }
	@Override
	public final void onCancel(DialogInterface dialog) {
		// reset flag when dialog cancelled
    	radio.showingTrackInfo = false;
	}
}
