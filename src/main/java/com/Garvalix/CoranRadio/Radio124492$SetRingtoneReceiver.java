/*
 * Shows a long toast with the result of a SetRingtoneService request: success for RINGTONE_SET,
 * failure for ERROR, and nothing for any other action. The activity passed to the constructor is
 * the toast's context.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124492$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio124492 activity;

	public Radio124492$SetRingtoneReceiver(Radio124492 ctx) {
		super();
		activity = ctx;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Each result is toasted:
		if("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
		} else if("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
			Toast.makeText(activity, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
		}
	}
}
