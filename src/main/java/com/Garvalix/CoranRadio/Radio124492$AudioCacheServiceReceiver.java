/*
 * A broadcast receiver whose onReceive ignores every intent; its activity field is never read
 * here.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio124492$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio124492 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
