package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Cache service binding for this station. Each connect passes the station's own cache file name to
 * play().
 */
final class Radio124427CacheConnection implements ServiceConnection{
    final Radio124427 radio;

    Radio124427CacheConnection(Radio124427 radio) {
        this.radio = radio;
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// called when the connection is made.
		radio.cacheService = (AudioCacheService) ((ServiceBinder)service).getService();
		radio.cacheBound = true;
		// pass this station's cache file name.
		radio.cacheService.play("Radio124427_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// called when the connection is lost.
		radio.cacheBound = false;
		radio.cacheService = null;
	}
}
