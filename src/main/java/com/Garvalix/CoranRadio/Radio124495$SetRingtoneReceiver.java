package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
   * @see BroadcastReceiver
   */
  public class Radio124495$SetRingtoneReceiver extends BroadcastReceiver
  {
  	/**
  	 * Registered and unregistered with the activity's start and stop.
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
      	
			// Both outcomes are matched but neither changes the screen.
			if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
			else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action))
			{
		  }
    }
  }
