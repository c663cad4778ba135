package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither leads
 * to further action.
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
		if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Nothing to do once the ringtone is set
		} else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
			// Errors are not reported here
		}
	}
}
