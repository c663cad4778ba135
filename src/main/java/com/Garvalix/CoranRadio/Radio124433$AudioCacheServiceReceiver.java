/*
 * Broadcast receiver type that keeps a reference to the list activity in its activity field.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio124433$AudioCacheServiceReceiver extends BroadcastReceiver {

	Radio124433 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
