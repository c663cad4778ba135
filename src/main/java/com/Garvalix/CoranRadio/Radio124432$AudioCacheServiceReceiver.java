/*
 * Broadcast receiver whose onReceive only calls the static Radio124432.isAudioCacheEnabled check,
 * discards its result, and uses neither the context, the intent nor its activity field.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio124432$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio124432 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        Radio124432.isAudioCacheEnabled();
    }
}
