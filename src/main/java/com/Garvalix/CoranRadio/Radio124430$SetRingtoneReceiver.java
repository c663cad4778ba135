package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

//=============================================================================
/**
 * Handle SetRingtoneService events.
 */
//=============================================================================
public
class Radio124430$SetRingtoneReceiver
extends BroadcastReceiver
{
    //-----------------------------------------------------------------------------
    final Radio124430     radio;
    
    //-----------------------------------------------------------------------------
    /**
     * Main constructor.
     * 
     * @param       radio           Reference to radio controller.
     */
    public
    Radio124430$SetRingtoneReceiver(
        Radio124430       radio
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
        // Both SetRingtoneService actions only toast the result, and other actions are ignored.
        // The receiver is registered in onStart and unregistered in onStop.
        String action = intent.getAction();
        if ( "com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action) )
        {
            Toast.makeText(radio, R.string.ringtone_set, Toast.LENGTH_LONG).show();
        }
        else if ( "com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action) )
        {
            Toast.makeText(radio, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
        }
    }
    
}
