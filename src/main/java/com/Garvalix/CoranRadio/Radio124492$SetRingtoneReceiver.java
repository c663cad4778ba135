package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
 * unregistered in onStop.
 */
public class Radio124492$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio124492 activity;

	public Radio124492$SetRingtoneReceiver(Radio124492 ctx) {
		super();
		activity = ctx;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// No feedback is shown for either result:
		if(!"com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action);
		}
	}
}
