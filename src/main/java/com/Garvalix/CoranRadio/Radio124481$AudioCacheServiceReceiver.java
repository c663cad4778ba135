package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache broadcasts. Caching is switched off by isCacheEnabled.
 */
public class Radio124481$AudioCacheServiceReceiver
        extends BroadcastReceiver {

    Radio124481 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio124481.isCacheEnabled();
    }
}
