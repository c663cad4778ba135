/*
 * Reconciles the cache service's per-track records with the activity's playlist and the player's
 * state on a worker thread, then refreshes the list on the UI thread if anything changed.
 * doInBackground walks the playlist once, turns off availability that can no longer hold, starts
 * downloads for queued entries and copies the player's playing, streaming or paused state onto the
 * current track. It returns whether any record was altered, and onPostExecute uses that flag to
 * decide on notifyDataSetChanged.
 */
package com.Garvalix.CoranRadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class AltCacheUpdateTask extends AsyncTask {
    /**
     * Must point at the activity before the task runs, since both doInBackground and onPostExecute
     * dereference it.
     */
    Radio124494 radio;

    AltCacheUpdateTask() {
        super();
    }

    // Drops cache entries that may no longer be kept and mirrors the player's state into the cache list
    @Override
    protected Object doInBackground(Object[] params)
    {
        boolean changed;
        // Without a playlist or a connected cache service there is nothing to reconcile, so the
        // task reports no change.
        if (this.radio.playlist != null && this.radio.cacheService != null) {
            boolean cacheEnabled = AppStateHelper.isStorageAvailable();
            boolean downloadAllowed = AppStateHelper.isDownloadAllowed();
            if (this.radio.audioService != null) {
                // Player states are only copied when the service plays this same playlist;
                // otherwise each item is compared against AudioItem.empty().
                boolean isCurrentPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.radio.playlist.size();
                changed = false;
                // Checking isCancelled on each pass lets a cancel end the walk between items.
                for (int i = 0; i < size && !this.isCancelled(); ++i) {
                    AudioItem audioItem = this.radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (this.radio.cacheService.isCached(key)) {
                            CacheItem cacheItem = this.radio.cacheService.getCacheItem(key);
                            // An available entry stays available only if storage is usable and the
                            // activity reports the track cached; with storage gone it is set
                            // unavailable even if the track was cached.
                            if (cacheItem.isAvailable() && !(cacheEnabled && this.radio.isCached(key))) {
                                this.radio.cacheService.setAvailable(key, false);
                                changed = true;
                            }
                            CacheState cacheState = cacheItem.getState();
                            // Downloads go only to queued, cacheable, non-live items while
                            // downloads are allowed; a PLAYING or STREAMING entry that is not the
                            // current track drops to STOPPED.
                            if (downloadAllowed && cacheState == CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                    this.radio.cacheService.download(audioItem.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrent)) {
                                this.radio.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Applies even when the track has no cache record; a current track with
                        // the player paused gets PAUSED, while a stopped player changes nothing
                        // here.
                        if (isCurrentPlaylist && isCurrent) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.cacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.radio.cacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.cacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no player connected only the availability rule runs and states stay as they
                // are.
                int size = this.radio.playlist.size();
                changed = false;
                for (int i = 0; i < size && !this.isCancelled(); ++i) {
                    AudioItem audioItem = this.radio.playlist.getItem(i);
                    if (audioItem == null) continue;
                    String key = audioItem.getUri();
                    if (this.radio.cacheService.isCached(key) && this.radio.cacheService.getCacheItem(key).isAvailable()
                            && !(cacheEnabled && this.radio.isCached(key))) {
                        this.radio.cacheService.setAvailable(key, false);
                        changed = true;
                    }
                }
            }
        } else {
            changed = false;
        }
        return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }


    @Override
    protected void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // A false result or a cancelled task skips the adapter refresh.
        if (!this.isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
