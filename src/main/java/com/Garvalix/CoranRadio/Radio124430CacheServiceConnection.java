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
		radio.audioCacheService= (AudioCacheService) ((ServiceBinder)service).getService();
		radio.audioCacheBound = true;
		// pass this station's cache file name.
		radio.audioCacheService.play("Radio124430_cache.dat");
		Radio124430.getPlaybackSetting();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// called when the connection is lost.
		radio.audioCacheBound = false;
		// After the flag is cleared, cache state is reset and the playback setting read again.
		Radio124430.clearCacheState(radio);
		Radio124430.getPlaybackSetting();
	}
}
