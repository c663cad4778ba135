/*
 * Shows the outcome of a SetRingtoneService request as a long toast on the radio screen. The
 * activity registers it in onStart for the RINGTONE_SET and ERROR actions and unregisters it in
 * onStop.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124427$SetRingtoneReceiver extends BroadcastReceiver
{
    /**
     * The toasts use this activity as their context, not the context passed to onReceive.
     */
    final Radio124427 activity;
    
    public Radio124427$SetRingtoneReceiver(final Radio124427 activity) {
        super();
        this.activity = activity;
    }
    
    /**
     * Both recognised actions only toast the result.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            Toast.makeText(this.activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
            return;
        }
        if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
            Toast.makeText(this.activity, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
        }
    }
}
