/*
 * Uses the activity, not the receiving context, as the toast's context. The activity registers
 * this receiver in onStart and unregisters it in onStop.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receives SetRingtoneService results while the activity is started. Both recognised actions only
 * toast the result.
 */
public class Radio124496$SetRingtoneReceiver extends BroadcastReceiver {
  final Radio124496 radio;

  public Radio124496$SetRingtoneReceiver(Radio124496 radio) {
    super();
    this.radio = radio;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // The message is the same whichever sound type was requested, because no extra of the
    // broadcast is read.
    if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      Toast.makeText(radio, R.string.ringtone_set, Toast.LENGTH_LONG).show();
    } else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
      Toast.makeText(radio, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
    }
  }
}
