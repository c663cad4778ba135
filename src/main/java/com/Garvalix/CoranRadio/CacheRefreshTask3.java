/*
 * Checks the cache service's per-item records against storage and the playback service on a
 * background thread, then refreshes the list if any record changed. doInBackground walks the
 * activity's playlist and returns a Boolean change flag, which onPostExecute reads. Without an
 * audio service only availability flags are cleared. With one, queued items may start downloading,
 * old PLAYING or STREAMING marks become STOPPED, and the item the service holds gets its live
 * state.
 */
package com.Garvalix.CoranRadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask3 extends AsyncTask {
  @Override
  protected final Object doInBackground(Object params[]) {
    boolean changed = false;
    if (radio.playlist != null && radio.audioCacheService != null) {
      // When caching is not allowed, every cached entry is unmarked. Otherwise only entries that
      // isCached rejects are unmarked.
      boolean canCache = AppStateHelper.isStorageAvailable();
      boolean allowQueue = AppStateHelper.isDownloadAllowed();
      boolean timingSvcPlaylist;
      AudioItem nowPlaying;
      if (radio.audioService == null) {
        int count = radio.playlist.size();
        // isCancelled is checked before each item, so a cancel ends the pass between items; null
        // entries are skipped.
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem item = radio.playlist.getItem(i);
          if (item == null)
            continue;
          String fileName = item.getUri();
          if (radio.audioCacheService.isCached(fileName) && radio.audioCacheService.getCacheItem(fileName).isAvailable() && (!canCache || !radio.isCached(fileName))) {
            radio.audioCacheService.setAvailable(fileName, false);
            changed = true;
          }
        }

      } else {
        // The service's current item counts only when the service holds this same playlist;
        // otherwise nowPlaying is AudioItem.empty(), and both later uses of matches are also gated
        // on timingSvcPlaylist.
        timingSvcPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
        if (timingSvcPlaylist)
          nowPlaying = radio.audioService.getCurrentItem();
        else
          nowPlaying = AudioItem.empty();
        int count = radio.playlist.size();
        for (int i = 0; i < count && !isCancelled(); i++) {
          AudioItem item = radio.playlist.getItem(i);
          if (item == null)
            continue;
          String fileName = item.getUri();
          boolean matches = item.isSameAs(nowPlaying);
          if (radio.audioCacheService.isCached(fileName)) {
            CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileName);
            if (cacheItem.isAvailable() && (!canCache || !radio.isCached(fileName))) {
              radio.audioCacheService.setAvailable(fileName, false);
              changed = true;
            }
            CacheState state = cacheItem.getState();
            // With downloads disallowed, a QUEUED entry falls to the else-if, which does not
            // match, so it is left alone; live streams and non-cacheable items are never
            // downloaded here.
            if (allowQueue && state == CacheState.QUEUED) {
              if (item.isCacheable() && !item.getType().isLiveStream()) {
                radio.audioCacheService.download(item.getUri(), false, false);
              }
            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
              // Example: an entry marked PLAYING while the service plays another item, or another
              // playlist, is set to STOPPED.
              if (!timingSvcPlaylist || !matches) {
                radio.audioCacheService.setStatus(fileName, CacheState.STOPPED);
                changed = true;
              }
            }
          }
          // Runs whether or not the item had a cache record; a service that is neither playing nor
          // paused leaves the status as it was.
          if (timingSvcPlaylist && matches)
            if (radio.audioService.isPlaying()) {
              if (radio.audioService.isStreaming()) {
                radio.audioCacheService.setStatus(fileName, CacheState.STREAMING);
                changed = true;
              } else {
                radio.audioCacheService.setStatus(fileName, CacheState.PLAYING);
                changed = true;
              }
            } else
            if (radio.audioService.isPaused()) {
              radio.audioCacheService.setStatus(fileName, CacheState.PAUSED);
              changed = true;
            }
        }

      }
    }
    return new Boolean(changed);
  }

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final void onPostExecute(Object result) {
    boolean cacheChanged = ((Boolean)result).booleanValue();
    // A cancelled task, or a pass that changed nothing, leaves the list untouched.
    if (!isCancelled() && cacheChanged) {
      BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
      if (listAdapter != null)
        listAdapter.notifyDataSetChanged();
    }
  }

  /**
   * No constructor sets this, so the creator assigns it before execute; doInBackground reads it at
   * once.
   */
  Radio124492 radio;
}
