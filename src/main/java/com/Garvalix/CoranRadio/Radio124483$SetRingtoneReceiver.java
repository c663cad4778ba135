package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Listens for SetRingtoneService results while the activity is started and toasts them; onStart
 * registers it and onStop unregisters it.
 */
public class Radio124483$SetRingtoneReceiver
extends BroadcastReceiver 
{
	final Radio124483 activity;

	public Radio124483$SetRingtoneReceiver(Radio124483 activity ) {
		super();
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ( "com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			Toast.makeText( activity, R.string.ringtone_set, Toast.LENGTH_LONG ).show();
		}
		else if ( "com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals( action ) ) {
			Toast.makeText( activity, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG ).show();
		}
	}
	
}
