/*
 * Handles a broadcast by copying the radio field into a local variable and doing nothing else, so
 * no state changes.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio124478$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio124478 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
    	Radio124478 radio = this.radio;
    }
}
