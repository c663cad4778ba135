/*
 * Broadcast receiver that keeps a Radio124437 reference and takes no action on any broadcast it
 * receives.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio124437$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio124437 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
