package com.Garvalix.CoranRadio;

import android.content.DialogInterface;

/* Cancels the running info task when the loading dialog is cancelled */
final class Radio124428LoadCancelListener implements DialogInterface.OnCancelListener {
    final Radio124428 radio;
    Radio124428LoadCancelListener(Radio124428 radio){
        this.radio = radio;
    }
	@Override
	public final void onCancel(DialogInterface dialog) {
		// stop in-flight info task.
		if (radio.infoTask != null) {
			// Also interrupts the running task, then resets the info views and loading state and
			// removes dialog 3. Nothing happens without a task.
			radio.infoTask.cancel(true);
			radio.infoTask = null;
            radio.pendingItem = null;
			radio.removeDialog(3);
		}
	}
}
