/*
 * Connects a Radio124487 screen to the audio cache service. On connect it stores the service, sets
 * serviceStarted and asks the service to play this screen's cache file. On disconnect it clears
 * the flag and the reference.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt3 implements ServiceConnection {
   final Radio124487 radio;

   CacheServiceConnectionAlt3(Radio124487 radio) {
      this.radio = radio;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder wrapping an AudioCacheService, or the casts fail.
      this.radio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.radio.serviceStarted = true;
      this.radio.cacheService.play("Radio124487_cache.dat");
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.radio.serviceStarted = false;
      this.radio.cacheService = null;
   }
}
