/*
 * When the dialog this is attached to is cancelled rather than confirmed, showingTrackInfo on the
 * activity goes back to false.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// Cancel listener for Radio124487 track info dialog.
final class DialogCancelListenerA implements DialogInterface.OnCancelListener {
    private final Radio124487 radio;

    DialogCancelListenerA(Radio124487 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
