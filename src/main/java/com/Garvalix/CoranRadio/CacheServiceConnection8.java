/*
 * Links the activity to the audio cache service: on connect it stores the service, sets hasCache
 * and calls play with this activity's own cache file name; on disconnect both are cleared.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection8 implements ServiceConnection {
  CacheServiceConnection8(Radio124492 radio) {
    this.radio = radio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // The binder must be a ServiceBinder holding an AudioCacheService, or the casts throw.
    radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
    radio.hasCache = true;
    radio.audioCacheService.play("Radio124492_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    radio.hasCache = false;
    // The flag drops, then the cache service reference.
    radio.audioCacheService = null;
  }

  final Radio124492 radio;
}
