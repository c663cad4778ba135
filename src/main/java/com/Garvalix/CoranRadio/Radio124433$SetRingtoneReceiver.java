/*
 * Reports the ringtone service's outcome as a long toast on the owning activity: a success message
 * for RINGTONE_SET and a failure message for ERROR.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124433$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio124433 activity;

	/**
	 * Keeps the activity so that the toasts use it as their context rather than the context
	 * argument.
	 */
	public Radio124433$SetRingtoneReceiver(
			Radio124433 radio) {
		super();
		activity = radio;
	}

	/**
	 * Both RINGTONE_SET and ERROR are accepted; each only toasts the result.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
			Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
		} else {
			if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action) == true) {
				Toast.makeText(activity, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
			}
		}
	}
}
