package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio124433$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio124433 activity;

	public Radio124433$SetRingtoneReceiver(
			Radio124433 radio) {
		super();
		activity = radio;
	}

	/**
	 * Both RINGTONE_SET and ERROR are accepted, but neither changes anything in the activity.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action) == true) {

		} else {
			if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action) == true) {
			}
		}
	}
}
