/*
 * A broadcast receiver that holds a Radio124427 reference; its onReceive reads that field into a
 * local and does nothing else with the intent.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio124427$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio124427 activity;
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Radio124427 activity = this.activity;
    }
}
