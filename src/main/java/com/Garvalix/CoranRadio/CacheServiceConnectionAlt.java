/*
 * Ties the Radio124434 activity to its cache service. On connect it stores the service, sets
 * serviceReady and passes that activity's file name to play. On disconnect it clears the flag and
 * the reference.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
    final Radio124434 radio;
    CacheServiceConnectionAlt(final Radio124434 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Both casts throw ClassCastException if the binder or its service is of another type.
        this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        final Radio124434 owner = this.radio;
        boolean playerReady = true;
        owner.serviceReady = playerReady;
        this.radio.audioCacheService.play("Radio124434_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
        final Radio124434 owner = this.radio;
        final boolean playerReady = false;
        owner.serviceReady = playerReady;
        this.radio.audioCacheService = null;
    }

}
