/*
 * When the progress dialog is cancelled, stops the running track-info task, clears the task and
 * the pending item, and removes dialog 3; with no task it does nothing.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class Radio124478ProgressCancelListener implements DialogInterface.OnCancelListener {

    final Radio124478 radio;

    Radio124478ProgressCancelListener(Radio124478 radio) {
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (radio.currentTask != null) {
            radio.currentTask.cancel(true);
            radio.currentTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }

}
