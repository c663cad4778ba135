package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
    final Radio124495 radio;

    AltCacheServiceConnection(Radio124495 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Keeps the service, sets cacheBound and passes it this activity's cache file name.
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        radio.cacheBound = true;
        radio.audioCacheService.play("Radio124495_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Disconnection clears cacheBound and drops the cache service.
        radio.cacheBound = false;
        radio.audioCacheService = null;
    }
}
