/*
 * Connects the activity to the cache service. On connection it stores the service taken from the
 * binder, marks it bound and passes it the cache file name through play. On disconnection it
 * clears the flag and the reference.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    final Radio124436 radio;
    CacheServiceConnection3(final Radio124436 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder that wraps an AudioCacheService, or the casts throw.
        this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        final Radio124436 owner = this.radio;
        boolean playerReady = true;
        owner.cacheBound = playerReady;
        this.radio.audioCacheService.play("Radio124436_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
        final Radio124436 owner = this.radio;
        final boolean playerReady = false;
        owner.cacheBound = playerReady;
        this.radio.audioCacheService = null;
    }

}
