/*
 * Cancelling the dialog stops a running track info lookup with interruption, forgets the task and
 * its pending item and removes dialog 3; with no task it does nothing.
 */
package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

final class AltTaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio124494 radio;
    AltTaskCancelListener(Radio124494 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(this.radio.trackInfoTask != null) {
            this.radio.trackInfoTask.cancel(true);
            this.radio.trackInfoTask = null;
            this.radio.pendingTrackInfoItem = null;
            this.radio.removeDialog(3);
        }
    }
}
