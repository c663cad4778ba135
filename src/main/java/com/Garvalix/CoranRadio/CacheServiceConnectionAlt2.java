/*
 * Handles the cache service binding for a Radio124478 station. On connect it stores the service,
 * sets radio.cacheBound and starts play with this station's own cache file name. On disconnect it
 * clears both the flag and the reference.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt2 implements ServiceConnection {

    /** The radio. */
    final Radio124478 radio;

    /**
     * Instantiates a new cache service connection.
     * 
     * @param rd the radio station
     */
    CacheServiceConnectionAlt2(Radio124478 rd) {
        radio = rd;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The double cast requires the binder to be a ServiceBinder whose service is an
        // AudioCacheService; any other binder throws ClassCastException here, before anything is
        // stored.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheBound = true;
        // The field and the flag are set before play, so code reached from play already sees the
        // service as bound.
        radio.audioCacheService.play("Radio124478_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.cacheBound = false;
        radio.audioCacheService = null;
    }
}
