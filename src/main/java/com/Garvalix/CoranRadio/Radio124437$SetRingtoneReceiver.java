package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 
 * Listen for updates from SetRingtoneService
 */
public class Radio124437$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio124437 activity;

	public Radio124437$SetRingtoneReceiver(Radio124437 radio_124399)
	{
        super();
		
		activity = radio_124399;
	}

	/**
	 * Classifies the broadcast as success or error; neither result changes the screen.
	 */
	@Override
    	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		boolean isRingtoneSet = "com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action);
		boolean isError = "com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action);
	}
}
