/*
 * Pressing the attached button resets showingTrackInfo to false, as DialogCancelListenerA does,
 * whatever button index arrives in which.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// OK button listener for Radio124487 track info dialog.
final class DialogOkClickListenerA implements DialogInterface.OnClickListener {
    private final Radio124487 radio;

    DialogOkClickListenerA(Radio124487 radio) {
        this.radio = radio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
