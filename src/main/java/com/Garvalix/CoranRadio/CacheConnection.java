/*
 * Connects a Radio124437 screen to the audio cache service: on connect it stores the service and
 * raises serviceFlag, and on disconnect it lowers the flag and drops the reference.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheConnection implements ServiceConnection
{
    CacheConnection(Radio124437 radio)
    {
        this.radio = radio;
    }

    /**
     * The cache service is handed this station's file name right after binding, before any other
     * call.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
    	// The binder is cast to ServiceBinder, so binding to a service whose binder is some other
    	// type throws ClassCastException here.
    	this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
    	this.radio.serviceFlag = true;
    	this.radio.audioCacheService.play("Radio124437_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
    	this.radio.serviceFlag = false;
    	this.radio.audioCacheService = null;
    }

    private final Radio124437 radio;
}
