/*
 * On dialog cancel, interrupts and drops the running load task, clears the pending item and
 * removes dialog 3. When no task is running, it does nothing at all.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnCancelListener {
    final Radio124433 radio;

    DownloadCancelListener(final Radio124433 radio) {
        this.radio = radio;
    }

    public final void onCancel(final DialogInterface dialog) {
        if (this.radio.loadTask != null) {
            this.radio.loadTask.cancel(true);
            this.radio.loadTask = null;
            this.radio.pendingItem = null;
            this.radio.removeDialog(3);
        }
    }
}
