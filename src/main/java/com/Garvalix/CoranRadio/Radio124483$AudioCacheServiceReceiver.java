/*
 * Receives broadcasts without acting on them: onReceive only copies the activity field into a
 * local variable and returns.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio124483$AudioCacheServiceReceiver
extends BroadcastReceiver 
{
	Radio124483 activity;
	@Override
	public void onReceive(Context context, Intent intent) {
		Radio124483 theActivity = activity;
	}
}
