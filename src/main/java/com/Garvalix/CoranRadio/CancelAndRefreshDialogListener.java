package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class CancelAndRefreshDialogListener implements DialogInterface.OnCancelListener {
    final Radio124436 radio;

    CancelAndRefreshDialogListener(final Radio124436 radio) {
        this.radio = radio;
    }

    /**
     * Does nothing when there is no info task. Otherwise the task is cancelled with interruption
     * allowed, and dialog 3 is removed.
     */
    public final void onCancel(final DialogInterface dialog) {
        if (this.radio.trackLoadTask != null) {
            this.radio.trackLoadTask.cancel(true);
            this.radio.trackLoadTask = null;
            this.radio.trackInfoItem = null;
            this.radio.removeDialog(3);
        }
    }
}
