/*
 * Handles binding to the audio cache service. On connect it stores the service, sets cacheBound
 * and calls play on it with a fixed data file name. On disconnect it clears both the flag and the
 * reference.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection
{
    CacheServiceConnection(Radio124432 radio)
    {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
    	// The binder must be a ServiceBinder, or the cast throws.
    	this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
    	this.radio.cacheBound = true;
    	this.radio.audioCacheService.play("Radio124432_cache.dat");
    	Radio124432.isAudioCacheEnabled();
    }

    /**
     * The flag is cleared before the cache service reference is dropped.
     */
    public final void onServiceDisconnected(ComponentName componentname)
    {
    	this.radio.cacheBound = false;
    	this.radio.audioCacheService = null;
    	Radio124432.isAudioCacheEnabled();
    }

    private final Radio124432 radio;
}
