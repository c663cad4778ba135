package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

/* Cancels the running info task when the loading dialog is cancelled */
final class Radio124427CancelListener implements DialogInterface.OnCancelListener {
    final Radio124427 radio;
    Radio124427CancelListener(Radio124427 radio){
        this.radio = radio;
    }
	@Override
	public final void onCancel(DialogInterface dialog) {
		// stop in-flight info task.
		if (radio.infoTask != null) {
			// Also interrupts the running task, then resets the info views and loading state and
			// removes dialog 3. Nothing happens when no task exists.
			radio.infoTask.cancel(true);
			radio.infoTask = null;
            radio.pendingInfoItem = null;
			radio.removeDialog(3);
		}
	}
}
