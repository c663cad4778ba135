package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Broadcast receiver for result intents from the Set Ringtone Service, registered in
 * onStart and unregistered in onStop.
 */
public class Radio124481$SetRingtoneReceiver
        extends BroadcastReceiver {

    /**
     * Set once in the constructor.
     */
    final Radio124481 activity;

    public Radio124481$SetRingtoneReceiver(Radio124481 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registered in onStart for RINGTONE_SET and ERROR. Both only toast the result.
        String action = intent.getAction();
        if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
        } else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
            Toast.makeText(activity, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
        }
    }
}
