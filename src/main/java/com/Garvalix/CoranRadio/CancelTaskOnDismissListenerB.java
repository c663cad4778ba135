package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

// Cancels the pending track info lookup of Radio124490.
final class CancelTaskOnDismissListenerB implements DialogInterface.OnCancelListener {
    private final Radio124490 radio;

    CancelTaskOnDismissListenerB(Radio124490 radio) {
        this.radio = radio;
    }

    /**
     * Does nothing when itemTask is null. Otherwise the task is cancelled with interruption
     * allowed, then the task and pending item are cleared and dialog 3 is removed.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (radio.itemTask != null) {
            radio.itemTask.cancel(true);
            radio.itemTask = null;
            radio.trackInfoItem = null;
            radio.removeDialog(3);
        }
    }
}
