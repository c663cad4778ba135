package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for broadcasts from the audio cache service. The broadcasts are
 * not acted upon.
 */
public class Radio124494$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio124494 activity;

	/**
	 * Returns at once; neither the intent nor the activity field is read.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
