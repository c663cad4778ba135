package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

/* Reset flag when a dialog button is pressed */
final class Radio124427InfoOkListener implements DialogInterface.OnClickListener {
    final Radio124427 radio;

    Radio124427InfoOkListener(Radio124427 radio) {
        this.radio = radio;
    }
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// reset flag when dialog button clicked
    	radio.showingTrackInfo = false;
	}
}
