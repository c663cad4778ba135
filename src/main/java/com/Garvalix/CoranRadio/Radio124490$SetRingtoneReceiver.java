package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the ringtone service's success and error broadcasts. Both actions are matched, and
 * neither changes the activity.
 */
public class Radio124490$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio124490 activity;
	
	public Radio124490$SetRingtoneReceiver(Radio124490 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
		}
		else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
