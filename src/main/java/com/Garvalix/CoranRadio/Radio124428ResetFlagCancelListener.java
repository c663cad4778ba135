package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

/* Resets the track info flag when the dialog is cancelled */
final class Radio124428ResetFlagCancelListener implements DialogInterface.OnCancelListener {
    final Radio124428 radio;
    Radio124428ResetFlagCancelListener(Radio124428 radio){
        this.radio = radio;
    }
	/**
	 * Pairs with Radio124428ResetFlagClickListener: cancel and button press both clear
	 * showingTrackInfo.
	 */
	@Override
	public final void onCancel(DialogInterface dialog) {
		// reset flag when dialog cancelled
    	radio.showingTrackInfo = false;
	}
}
