/*
 * Tells the user how a background ringtone change ended by showing a long toast over the radio
 * screen.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; both only
 * toast the result.
 */
public class Radio124443$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio124443  radio;

	public Radio124443$SetRingtoneReceiver(Radio124443 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The toasts use the activity as their context, not the receiver's context argument; any
		// action other than these two is ignored.
		if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			Toast.makeText(radio, R.string.ringtone_set, Toast.LENGTH_LONG).show();
		} else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
			Toast.makeText(radio, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
		}
	}
}
