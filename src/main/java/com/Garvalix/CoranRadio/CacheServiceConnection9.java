/*
 * Holds the cache service for the activity while connected and clears it on disconnect, so code
 * that checks cacheService for null skips cache work.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection9 implements ServiceConnection {
    CacheServiceConnection9(Radio124494 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.radio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.radio.cacheBound = true;
        // The service receives this activity's cache file name as soon as it connects.
        this.radio.cacheService.play("Radio124494_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.radio.cacheBound = false;
        this.radio.cacheService = null;
    }

    final Radio124494 radio;
}
