/*
 * Links the activity to the audio cache service: on connect it stores the service, sets cacheBound
 * and calls play with this activity's own cache file name; on disconnect both are cleared.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt4 implements ServiceConnection {

  CacheServiceConnectionAlt4(Radio124493 radio) {
    this.radio = radio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // The binder must be a ServiceBinder holding an AudioCacheService, or the casts throw.
    radio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
    radio.cacheBound = true;
    radio.cacheService.play("Radio124493_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // The flag drops, then the cache service reference.
    radio.cacheBound = false;
    radio.cacheService = null;
  }

  final Radio124493 radio;
}
