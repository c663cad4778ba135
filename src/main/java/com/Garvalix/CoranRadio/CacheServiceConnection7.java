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
        // The field and flag are set before play so that call sees the connected service.
        radio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheConnected = true;
        radio.cacheService.play("Radio124490_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The flag is cleared, then the service reference is released.
        radio.cacheConnected = false;
        radio.cacheService = null;
    }
}
