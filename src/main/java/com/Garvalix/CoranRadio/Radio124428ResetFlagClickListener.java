package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

/* Reset flag when a dialog button is pressed */
final class Radio124428ResetFlagClickListener implements DialogInterface.OnClickListener {
    final Radio124428 radio;

    Radio124428ResetFlagClickListener(Radio124428 radio) {
        this.radio = radio;
    }
	/**
	 * Any button clears the flag; which is ignored, so every button behaves alike.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// reset flag when dialog button clicked
    	radio.showingTrackInfo = false;
	}
}
