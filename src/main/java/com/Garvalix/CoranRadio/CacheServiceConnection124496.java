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
    radio.audioCacheService = (AudioCacheService)((ServiceBinder)paramIBinder).getService();
    radio.cacheBound = true;
    // The index is loaded as soon as the service binds, from a file name fixed to this class.
    radio.audioCacheService.loadIndex("Radio124496_cache.dat");
    Radio124496.access$4400();
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // Only the flag is cleared here; audioCacheService keeps its reference.
    radio.cacheBound = false;
    Radio124496.access$7100(radio);
    Radio124496.access$4400();
  }
}
