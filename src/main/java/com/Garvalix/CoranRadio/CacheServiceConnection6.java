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
      this.radio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
      this.radio.serviceBound = true;
      // Each screen class passes its own cache file name, so the two screens do not share one
      // file.
      this.radio.cacheService.play("Radio124483_cache.dat");
      Radio124483.getSelectedType();
   }

   public final void onServiceDisconnected(ComponentName name) {
      // The bound flag is cleared before the service reference is released.
      this.radio.serviceBound = false;
      Radio124483.releaseCacheService(this.radio);
      Radio124483.getSelectedType();
   }
}
