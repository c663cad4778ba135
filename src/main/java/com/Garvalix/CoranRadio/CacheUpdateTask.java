/*
 * Reconciles the cache service's per-track records with the activity's playlist and the player on
 * a worker thread, then redraws the list on the UI thread only if something changed. One pass over
 * the playlist withdraws availability that no longer holds, starts downloads for queued entries
 * and mirrors the player's playing, streaming or paused state onto the current track. The boolean
 * result links the two halves.
 */
package com.Garvalix.CoranRadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheUpdateTask extends AsyncTask {
    CacheUpdateTask() {
        super();
    }

    // Drops cache entries that may no longer be kept and mirrors the player's state into the cache list
    @Override
    protected Object doInBackground(Object[] params) {
        boolean changed;
        // Either a missing playlist or a missing cache service yields no work and a false result.
        if (this.radio.playlist != null && this.radio.cacheService != null) {
            boolean cacheEnabled = AppStateHelper.isStorageAvailable();
            boolean downloadAllowed = AppStateHelper.isDownloadAllowed();
            if (this.radio.audioService != null) {
                // Without the service playing this same playlist, every item is compared against
                // AudioItem.empty().
                boolean isCurrentPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.radio.playlist.size();
                changed = false;
                for (int i = 0; i < size && !this.isCancelled(); ++i) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (this.radio.cacheService.isCached(key)) {
                            CacheItem cacheItem = this.radio.cacheService.getCacheItem(key);
                            // Availability is kept only when storage is usable and isTrackCached
                            // confirms the key; otherwise it is withdrawn.
                            if (cacheItem.isAvailable() && !(cacheEnabled && this.radio.isTrackCached(key))) {
                                this.radio.cacheService.setAvailable(key, false);
                                changed = true;
                            }

                            CacheState state = cacheItem.getState();
                            // Queued, cacheable, non-live items are downloaded when allowed; a
                            // PLAYING or STREAMING record that is not the current track becomes
                            // STOPPED.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    this.radio.cacheService.download(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrent)) {
                                this.radio.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING, PLAYING or PAUSED from the player,
                        // even without a cache record; a stopped player sets nothing.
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
                // With no player connected, only the availability rule is applied.
                int size = this.radio.playlist.size();
                changed = false;
                for (int i = 0; i < size && !this.isCancelled(); ++i) {
                    AudioItem item = this.radio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (this.radio.cacheService.isCached(key) && this.radio.cacheService.getCacheItem(key).isAvailable()
                                && !(cacheEnabled && this.radio.isTrackCached(key))) {
                            this.radio.cacheService.setAvailable(key, false);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            changed = false;
        }

        // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
        return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // Under AsyncTask a task cancelled after its work normally gets onCancelled instead, which
        // is empty here.
        if(!this.isCancelled()) {
            if((changed.booleanValue())) {
                BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    Radio124493 radio;
}
