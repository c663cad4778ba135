/*
 * Links the screen to the bound audio service. It stores the service, marks it bound and refreshes
 * the now-playing display. When the screen has a playlist, it reconciles that playlist with the
 * service's. If the service holds the same non-empty playlist, the service's copy replaces the
 * screen's and the adapter's. If the service playlist is empty or missing, the screen's playlist
 * is pushed to the service. Disconnection only clears the bound flag.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio124481AudioServiceConnection implements ServiceConnection {

   final Radio124481 radio;


   Radio124481AudioServiceConnection(Radio124481 radio) {
      this.radio = radio;
   }

   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.radio.serviceBound = true;
      this.radio.updateNowPlaying();
      // The time blinks only when the player is paused on this screen's playlist.
      if(this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlayerState.Paused) {
         this.radio.positionTicker.start();
      }

      if(this.radio.playlist != null && this.radio.audioService != null) {
         Playlist servicePlaylist = this.radio.audioService.getPlaylist();
         // If the service holds a different non-empty playlist, nothing is synced, but the
         // first-load check below still runs.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(this.radio.playlist.isSamePlaylist(servicePlaylist)) {
               this.radio.playlist = servicePlaylist;
               this.radio.audioService.refresh();
               AudioService service = this.radio.audioService;
               service.setAutoResume(false);
               PlaylistAdapter adapter = (PlaylistAdapter)this.radio.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.radio.audioService.setPlaylist(this.radio.playlist);
            this.radio.audioService.refresh();
            AudioService service = this.radio.audioService;
            service.setAutoResume(false);
         }

         // On the first load, track 0 auto-plays by the same rule as refreshList.
         if(this.radio.firstLoad) {
            // Track 0 plays only when the service is idle; firstLoad is cleared either way, so
            // later connections skip this check.
            if(this.radio.audioService.isIdle()) {
               this.radio.playTrackAt(0);
            }
            this.radio.firstLoad = false;
         }

      }
   }

   public final void onServiceDisconnected(ComponentName name) {
      this.radio.serviceBound = false;
   }
}
