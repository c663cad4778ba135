package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Cache service binding for this station. Each connect passes the station's own cache file name to
 * play().
 */
final class Radio124430CacheServiceConnection implements ServiceConnection{
    final Radio124430 radio;

    Radio124430CacheServiceConnection(Radio124430 radio) {
        this.radio = radio;
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// called when the connection is made.
		radio.cacheService = (AudioCacheService) ((ServiceBinder)service).getService();
		radio.serviceRequested = true;
		// pass this station's cache file name.
		radio.cacheService.play("Radio124430_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// called when the connection is lost.
		radio.serviceRequested = false;
		// After the flag is cleared, the cache service reference is dropped.
		radio.cacheService = null;
	}
}
