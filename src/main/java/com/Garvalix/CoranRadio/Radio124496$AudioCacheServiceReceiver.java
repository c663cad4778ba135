/*
 * Broadcast receiver bound to the radio activity through its package-visible radio field, which it
 * reads on each received broadcast.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio124496$AudioCacheServiceReceiver extends BroadcastReceiver {
  Radio124496 radio;

  @Override
  public void onReceive(Context context, Intent intent) {
    Radio124496 radio = this.radio;
  }
}
