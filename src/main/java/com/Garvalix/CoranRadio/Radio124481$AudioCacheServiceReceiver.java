package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache broadcasts; it is never registered and does nothing.
 */
public class Radio124481$AudioCacheServiceReceiver
        extends BroadcastReceiver {

    Radio124481 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
