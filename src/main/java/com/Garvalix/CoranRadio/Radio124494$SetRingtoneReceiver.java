package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * The activity can use this class to receive status-changed broadcasts from 
 * the ringtone service.
 */
public class Radio124494$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio124494 activity;

	public Radio124494$SetRingtoneReceiver(Radio124494 radioActivity) {
		this.activity = radioActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		// Constant-first equals keeps a null action from throwing. Both known actions only toast
		// the result.
		if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			Toast.makeText(this.activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
		} else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
			Toast.makeText(this.activity, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
		}
	}
}
