package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for broadcast events from the audio caching service.
 */
public class Radio124442$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * The parent activity that will handle the broadcasts.
     */
    Radio124442 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
