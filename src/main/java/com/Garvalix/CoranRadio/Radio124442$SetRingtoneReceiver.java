package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** A receiver for broadcast events from the SetRingtoneService. */
public class Radio124442$SetRingtoneReceiver extends BroadcastReceiver {

    /** The parent activity that will handle the broadcasts. */
    final Radio124442 radio;

    /**
     * Creates a new SetRingtoneReceiver.
     *
     * @param audioActivity
     *            the parent activity that will handle the broadcasts.
     */
    public Radio124442$SetRingtoneReceiver(Radio124442 audioActivity) {
        super();
        this.radio = audioActivity;
    }

    /** Called when a broadcast has been received. */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the two actions in the filter registered in onStart are delivered here.
        final String action = intent.getAction();
        if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            Toast.makeText(radio, R.string.ringtone_set, Toast.LENGTH_LONG).show();
        } else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
            Toast.makeText(radio, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
        }
    }
}
