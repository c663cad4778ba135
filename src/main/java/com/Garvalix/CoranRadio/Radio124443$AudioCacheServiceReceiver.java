/*
 * A broadcast receiver for the radio screen whose onReceive takes no action on any broadcast it
 * receives.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio124443$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio124443 radio;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache broadcasts need no handling here
	}
}
