/*
 * Any button click routed here, whatever its which value, sets showingTrackInfo to false, matching
 * DialogCancelListenerB.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// OK button listener for Radio124490 track info dialog.
final class DialogOkClickListenerB implements DialogInterface.OnClickListener {
    private final Radio124490 radio;

    DialogOkClickListenerB(Radio124490 radio) {
        this.radio = radio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
