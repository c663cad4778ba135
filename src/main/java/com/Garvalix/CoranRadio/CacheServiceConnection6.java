/*
 * Connects a Radio124483 screen to the audio cache service. On connect it stores the service from
 * the binder, sets cacheServiceBound and asks the service to play this screen's own cache file. On
 * disconnect it clears the flag and drops the reference.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection6 implements ServiceConnection {

   final Radio124483 radio;


   CacheServiceConnection6(Radio124483 radio) {
      this.radio = radio;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder whose service is an AudioCacheService, or these casts
      // throw ClassCastException.
      this.radio.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.radio.cacheServiceBound = true;
      this.radio.audioCacheService.play("Radio124483_cache.dat");
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.radio.cacheServiceBound = false;
      this.radio.audioCacheService = null;
   }
}
