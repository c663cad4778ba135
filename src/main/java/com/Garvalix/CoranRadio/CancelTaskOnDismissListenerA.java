package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// Cancels the pending track info lookup of Radio124487.
final class CancelTaskOnDismissListenerA implements DialogInterface.OnCancelListener {
    private final Radio124487 radio;

    CancelTaskOnDismissListenerA(Radio124487 radio) {
        this.radio = radio;
    }

    /**
     * Does nothing when infoTask is null. Otherwise the task is cancelled with interruption
     * allowed, then the task and pending item are cleared and dialog 3 is removed.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (radio.infoTask != null) {
            radio.infoTask.cancel(true);
            radio.infoTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
