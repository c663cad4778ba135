package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Cache service binding for this station. Each connect passes the station's own cache file name to
 * play().
 */
final class Radio124428CacheServiceConnection implements ServiceConnection{
    final Radio124428 radio;

    Radio124428CacheServiceConnection(Radio124428 radio) {
        this.radio = radio;
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// called when the connection is made.
		radio.audioCacheService= (AudioCacheService) ((ServiceBinder)service).getService();
		radio.audioCacheBound = true;
		// pass this station's cache file name.
		radio.audioCacheService.play("Radio124428_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// called when the connection is lost.
		radio.audioCacheBound = false;
		// After the flag is cleared, the cache service reference is dropped.
		radio.audioCacheService = null;
	}
}
