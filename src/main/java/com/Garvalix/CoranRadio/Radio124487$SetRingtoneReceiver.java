package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receives the ringtone service's success and error broadcasts. Both actions are matched, and
 * each only toasts the result.
 */
public class Radio124487$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio124487 activity;
	
	public Radio124487$SetRingtoneReceiver(Radio124487 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
		}
		else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
			Toast.makeText(activity, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
		}
	}
}
