/*
 * Shows a long toast for the result that SetRingtoneService broadcasts: a success text for
 * RINGTONE_SET, a failure text for ERROR, and nothing for other actions, with the activity as the
 * toast's context.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124478$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio124478 radio;

	public Radio124478$SetRingtoneReceiver(Radio124478 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			Toast.makeText(radio, R.string.ringtone_set, Toast.LENGTH_LONG).show();
		} else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
			Toast.makeText(radio, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
		}
	}
}
