/*
 * Broadcast receiver for the audio cache service; its onReceive takes no action for any intent it
 * is given.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache Service receiver
 */
public class Radio124495$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio124495 radio;	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
