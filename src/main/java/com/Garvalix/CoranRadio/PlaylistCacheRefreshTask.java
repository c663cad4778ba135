/*
 * Background pass that keeps a Radio124483 screen's cache entries in step with storage, the
 * download setting and the player. doInBackground walks the playlist and marks entries unavailable
 * when storage is gone or the screen's isCached check fails. It also starts queued downloads and
 * moves the PLAYING, STREAMING and PAUSED marks onto the player's current track. onPostExecute
 * runs on the UI thread and redraws the list only when the pass reported a change. radio is read
 * without a null check, so it must be set before the task runs.
 */
package com.Garvalix.CoranRadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheRefreshTask extends AsyncTask {
   /**
    * Assigned by the caller after construction.
    */
   Radio124483 radio;


   // Brings the cache entries and their playback states in line with the playlist and the player.
   protected final Object doInBackground(Object[] params) {
      boolean changed;
      if(this.radio.playlist != null && this.radio.audioCacheService != null) {
         boolean storageAvailable = AppStateHelper.isStorageAvailable();
         boolean downloadAllowed = AppStateHelper.isDownloadAllowed();
         if(this.radio.audioService != null) {
            boolean isServicePlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
            // When the screen's playlist is not the player's, every item is compared with
            // AudioItem.empty() instead of the player's track.
            AudioItem currentItem = isServicePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.radio.playlist.size();
            changed = false;

            // isCancelled is checked on each step, so a cancel ends the walk early; changes
            // already made stay, and the flag gathered so far is returned.
            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem item = this.radio.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUri();
                  boolean isCurrent = item.isSameAs(currentItem);
                  if(this.radio.audioCacheService.isCached(url)) {
                     CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(url);
                     // An entry still marked available is demoted when storage is unavailable or
                     // the screen no longer finds the file for that URL.
                     if(cacheItem.isAvailable() && (!storageAvailable || !this.radio.isCached(url))) {
                        this.radio.audioCacheService.setAvailable(url, false);
                        changed = true;
                     }

                     CacheState state = cacheItem.getState();
                     // Queued entries are downloaded only while downloading is allowed; live
                     // streams and non-cacheable items stay queued. Starting a download does not
                     // set changed.
                     if(downloadAllowed && state == CacheState.QUEUED) {
                        if(item.isCacheable() && !item.getType().isLiveStream()) {
                           this.radio.audioCacheService.download(item.getUri(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                        // Reached only when the queued branch did not apply: a PLAYING or
                        // STREAMING mark on any item other than the player's current track is
                        // reset to STOPPED.
                        this.radio.audioCacheService.setStatus(url, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // The current track then gets the player's live state: STREAMING or PLAYING
                  // while playing, PAUSED while paused, nothing otherwise. setStatus is called
                  // whether or not isCached returned true.
                  if(isServicePlaylist && isCurrent) {
                     if(this.radio.audioService.isPlaying()) {
                        if(this.radio.audioService.isStreaming()) {
                           this.radio.audioCacheService.setStatus(url, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.radio.audioCacheService.setStatus(url, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.radio.audioService.isPaused()) {
                        this.radio.audioCacheService.setStatus(url, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // Without a player only availability is checked; playback marks stay as they are.
            int count = this.radio.playlist.size();
            changed = false;

            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem item = this.radio.playlist.getItem(i);
               if(item != null) {
                  String url = item.getUri();
                  if(this.radio.audioCacheService.isCached(url) && this.radio.audioCacheService.getCacheItem(url).isAvailable() && (!storageAvailable || !this.radio.isCached(url))) {
                     this.radio.audioCacheService.setAvailable(url, false);
                     changed = true;
                  }
               }
            }
         }
      } else {
         if(this.radio.playlist != null) {
            AudioCacheService cacheService = this.radio.audioCacheService;
         }

         // No playlist or no cache service: nothing is checked and the list is not redrawn.
         changed = false;
      }

      return new Boolean(changed);
   }

   /**
    * Nothing to undo on cancel: entries were changed in place as the walk went, and the list is
    * simply not redrawn.
    */
   protected final void onCancelled() {
   }

   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Redraws only for a pass that was not cancelled and changed at least one entry.
      if(!this.isCancelled() && changed.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.radio.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
