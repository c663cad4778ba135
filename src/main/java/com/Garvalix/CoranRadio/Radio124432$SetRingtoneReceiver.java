/*
 * Reports the outcome of a SetRingtoneService request as a long toast over the activity passed to
 * its constructor; Radio124432.onStart registers it for both actions and onStop unregisters it.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Matches the RINGTONE_SET and ERROR actions; each only toasts the result.
 */
public class Radio124432$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio124432 activity;

    public Radio124432$SetRingtoneReceiver(Radio124432 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any action other than RINGTONE_SET falls into this branch, where only ERROR shows
        // unable_to_set_ringtone and anything else is dropped.
        if(!"com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            if("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(this.activity, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this.activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
        }
    }
}
