package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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

		// Constant-first equals keeps a null action from throwing. Neither known action changes
		// the activity.
		if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
