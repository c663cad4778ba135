package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {

    /** The radio. */
    final Radio124443 radio;

    /**
     * Instantiates a new cache service connection4.
     * 
     * @param rd the radio station
     */
    CacheServiceConnection4(Radio124443 rd) {
        radio = rd;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Stores the bound cache service, sets cacheServiceBound and calls play with this station's
        // own cache file name.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;
        radio.audioCacheService.play("Radio124443_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Disconnecting clears the cacheServiceBound flag that connecting set.
        radio.cacheServiceBound = false;
        radio.audioCacheService = null;
    }
}
