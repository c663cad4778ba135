package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
        } else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
