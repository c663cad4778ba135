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
    radio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
    radio.connected = true;
    // Each activity class passes its own cache file name to the cache service.
    radio.cacheService.play("Radio124493_cache.dat");
    Radio124493.getPlaybackMode();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // The flag drops before clearCacheState runs; cacheService stays assigned.
    radio.connected = false;
    Radio124493.clearCacheState(radio);
    Radio124493.getPlaybackMode();
  }

  final Radio124493 radio;
}
