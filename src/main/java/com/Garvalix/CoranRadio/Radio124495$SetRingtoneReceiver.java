/*
 * Shows a long toast on the list activity for the outcome broadcast by the ringtone-setting
 * service: one message on success and another on failure. Any other action is ignored, and the
 * activity serves only as the toast's context.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
   * @see BroadcastReceiver
   */
  public class Radio124495$SetRingtoneReceiver extends BroadcastReceiver
  {
  	/**
  	 * The activity used as the toast context; set once in the constructor.
  	 */
  	final Radio124495 radio;
  	public Radio124495$SetRingtoneReceiver(Radio124495 radio)
  	{
  		super();
  		this.radio = radio;
  	}
  	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	String action = intent.getAction();
      	
			// Both outcomes are matched and only toasted.
			if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      	Toast.makeText(radio, R.string.ringtone_set, Toast.LENGTH_LONG).show();
      }
			else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action))
			{
				Toast.makeText(radio, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
		  }
    }
  }
