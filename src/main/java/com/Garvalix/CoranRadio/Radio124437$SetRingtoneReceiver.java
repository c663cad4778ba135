/*
 * Turns the set-ringtone service's result broadcasts into long toasts on the activity: a success
 * message for RINGTONE_SET, a failure message for ERROR, and nothing for any other action.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** 
 * Listen for updates from SetRingtoneService
 */
public class Radio124437$SetRingtoneReceiver extends BroadcastReceiver
{
	/**
	 * Used as the toast context, so this receiver is registered only between the activity's
	 * onStart and onStop.
	 */
	final Radio124437 activity;

	public Radio124437$SetRingtoneReceiver(Radio124437 radio_124399)
	{
        super();
		
		activity = radio_124399;
	}

	/**
	 * Classifies the broadcast as success or error and toasts the result.
	 */
	@Override
    	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		boolean isRingtoneSet = "com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action);
		boolean isError = "com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action);
		if (isRingtoneSet)
		{
			Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
		}
		else if (isError)
		{
			Toast.makeText(activity, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
		}
	}
}
