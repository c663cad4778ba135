package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class CancelLoadingDialogListener implements DialogInterface.OnCancelListener {
    final Radio124434 radio;

    CancelLoadingDialogListener(final Radio124434 radio) {
        this.radio = radio;
    }

    /**
     * Does nothing when there is no info task. Otherwise the task is cancelled with interruption
     * allowed, and dialog 3 is removed.
     */
    public final void onCancel(final DialogInterface dialog) {
        if (this.radio.infoTask != null) {
            this.radio.infoTask.cancel(true);
            this.radio.infoTask = null;
            this.radio.pendingItem = null;
            this.radio.removeDialog(3);
        }
    }
}
