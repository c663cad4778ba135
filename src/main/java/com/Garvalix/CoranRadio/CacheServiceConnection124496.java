/*
 * Connects the radio screen to the audio cache service: on connect it stores the service from the
 * binder, sets connected, then calls play with the screen's cache file name; on disconnect it
 * reverses both.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection124496
  implements ServiceConnection
{
  final Radio124496 radio;

  CacheServiceConnection124496(Radio124496 paramRadio)
  {
    radio = paramRadio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    // The binder must be a ServiceBinder whose service is an AudioCacheService, or the casts throw
    // ClassCastException.
    radio.cacheService = (AudioCacheService)((ServiceBinder)paramIBinder).getService();
    radio.connected = true;
    // Called only after the reference and flag are set.
    radio.cacheService.play("Radio124496_cache.dat");
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // The flag is cleared and the cache service reference dropped.
    radio.connected = false;
    radio.cacheService = null;
  }
}
