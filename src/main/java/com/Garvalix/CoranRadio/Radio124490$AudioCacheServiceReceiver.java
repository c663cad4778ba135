package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver to receive broadcasts from the cache service.
 */
public class Radio124490$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	/**
	 * Set by whoever creates this receiver; there is no constructor taking it, so it may be null.
	 */
	Radio124490 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Radio124490 activity = this.activity;
	}
}
