/*
 * Cancelling the dialog this listener is attached to resets showingTrackInfo on the activity to
 * false.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// Cancel listener for Radio124490 track info dialog.
final class DialogCancelListenerB implements DialogInterface.OnCancelListener {
    private final Radio124490 radio;

    DialogCancelListenerB(Radio124490 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
