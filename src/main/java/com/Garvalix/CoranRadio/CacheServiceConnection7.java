package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Cache service connection handler for Radio124490.
final class CacheServiceConnection7 implements ServiceConnection {
    private final Radio124490 radio;

    CacheServiceConnection7(Radio124490 radio) {
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The field and flag are set before play and getCacheItems so those calls see the
        // connected service.
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheConnected = true;
        radio.cacheService.play("Radio124490_cache.dat");
        radio.getCacheItems();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After the flag is cleared, onCacheError and getCacheItems still run, and cacheService
        // keeps its last reference.
        radio.cacheConnected = false;
        radio.onCacheError();
        radio.getCacheItems();
    }
}
