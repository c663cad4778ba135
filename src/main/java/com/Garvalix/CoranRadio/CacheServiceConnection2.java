/*
 * Ties the Radio124433 activity to its cache service. On connect it stores the service, sets
 * playerReady and passes the activity's own file name to play. On disconnect it reverses the first
 * two steps.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {
    final Radio124433 radio;
    CacheServiceConnection2(final Radio124433 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
        // throw ClassCastException.
        this.radio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        final Radio124433 owner = this.radio;
        boolean playerReady = true;
        owner.playerReady = playerReady;
        this.radio.cacheService.play("Radio124433_cache.dat");
    }

    /**
     * On disconnect, playerReady is cleared before the cache service reference is dropped.
     */
    public final void onServiceDisconnected(ComponentName name) {
        final Radio124433 owner = this.radio;
        final boolean playerReady = false;
        owner.playerReady = playerReady;
        this.radio.cacheService = null;
    }

}
