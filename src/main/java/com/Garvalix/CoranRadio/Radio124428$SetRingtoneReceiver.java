package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//=============================================================================
/**
 * Handle SetRingtoneService events.
 */
//=============================================================================
public
class Radio124428$SetRingtoneReceiver
extends BroadcastReceiver
{
    //-----------------------------------------------------------------------------
    final Radio124428     radio;
    
    //-----------------------------------------------------------------------------
    /**
     * Main constructor.
     * 
     * @param       radio           Reference to radio controller.
     */
    public
    Radio124428$SetRingtoneReceiver(
        Radio124428       radio
    )
    {
        super();
        this.radio = radio;
    }
    
    //-----------------------------------------------------------------------------
    @Override
    public void
    onReceive(
        Context         context,
        Intent          intent
    )
    {
        // Both SetRingtoneService actions are recognised but change nothing, and other actions are
        // ignored. The receiver is registered in onStart and unregistered in onStop.
        String action = intent.getAction();
        if ( "com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action) )
        {
        }
        else if ( "com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action) )
        {
        }
    }
    
}
