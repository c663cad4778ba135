package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Matches the RINGTONE_SET and ERROR actions but changes no state for either.
 */
public class Radio124432$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio124432 activity;

    public Radio124432$SetRingtoneReceiver(Radio124432 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!"com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action);
        }
    }
}
