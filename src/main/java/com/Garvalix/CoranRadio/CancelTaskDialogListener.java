/*
 * Lets the user abort a running track info lookup by cancelling a dialog. It interrupts
 * radio.infoTask, clears it and radio.pendingTrack, and removes dialog 3.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class CancelTaskDialogListener implements DialogInterface.OnCancelListener {

    final Radio124443 radio;

    CancelTaskDialogListener(Radio124443 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no lookup running, a cancel changes nothing.
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            radio.infoTask = null;
            radio.pendingTrack = null;
            radio.removeDialog(3);
        }
    }

}
