/*
 * Broadcast receiver linked to a Radio124430 screen through its radio field; onReceive acts on no
 * intent, whatever its action or extras.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//=============================================================================
/**
 * Handle AudioCacheService events.
 */
//=============================================================================
public
class Radio124430$AudioCacheServiceReceiver
extends BroadcastReceiver
{
    /**
     * Not final and package-visible, with no constructor or setter here, so it stays null until
     * code in the package assigns it.
     */
    Radio124430  radio;
    
    //-----------------------------------------------------------------------------
    @Override
    public void
    onReceive(
        Context         context,
        Intent          intent
    )
    {
        // Only reads the radio reference. No intent changes any state here.
        Radio124430 radio = this.radio;
    }
    
}
