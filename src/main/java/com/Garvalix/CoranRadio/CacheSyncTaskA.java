/*
 * Runs off the UI thread over radio.playlist, matching the cache service's per-item marks to what
 * the player is doing, and reports whether any mark changed. The caller assigns radio before
 * execute, and doInBackground reads playlist, cacheService and audioService from it without
 * locking. When audioService is null, only the availability pass runs. Otherwise queued downloads
 * may start and playing marks follow the current item. onPostExecute, back on the UI thread,
 * redraws the list only when the background pass returned true.
 */
package com.Garvalix.CoranRadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Syncs the cached item states of Radio124487 with the player in the background.
final class CacheSyncTaskA extends AsyncTask {
    CacheSyncTaskA() {
    }

    /**
     * doInBackground and onPostExecute dereference this without a null check, so it must be set
     * before execute.
     */
    Radio124487 radio;

    @Override
    protected Object doInBackground(Object[] items) {
        // Turns true on any availability or status change. Starting a download alone leaves it
        // false, so no redraw follows.
        Boolean result = false;
        if (radio.playlist != null) {
            if (radio.cacheService != null) {
                boolean sameItem;
                AudioItem currentPlayingItem;
                CacheState state;
                // Both flags are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean saveFiles = AppStateHelper.isStorageAvailable();
                boolean downloadAllowed = AppStateHelper.isDownloadAllowed();
                if (radio.audioService != null) {
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty(), and the final status block is skipped because
                    // samePlaylist is false.
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    if (samePlaylist) {
                        currentPlayingItem = radio.audioService.getCurrentItem();
                    } else {
                        currentPlayingItem = AudioItem.empty();
                    }
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        String fileName;
                        // Cancellation is polled once per item, before any cache call for that
                        // item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            fileName = item.getUri();
                            sameItem = item.isSameAs(currentPlayingItem);
                        } else {
                            continue;
                        }
                        // Only items that the cache service reports as downloading get their
                        // availability, queue and playing marks adjusted here.
                        if (radio.cacheService.isDownloading(fileName)) {
                            CacheItem cacheItem = radio.cacheService.getCacheItem(fileName);
                            // Marks the item unavailable unless its file is kept on storage
                            if (cacheItem.isAvailable() && !(saveFiles && radio.isCached(fileName))) {
                                radio.cacheService.setAvailable(fileName, false);
                                result = true;
                            }
                            state = cacheItem.getState();
                            // A queued entry starts downloading only when downloads are allowed,
                            // the item is cacheable and its cached copy is not available.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !cacheItem.isAvailable()) {
                                    radio.cacheService.download(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Example: the service plays item 2 of this playlist. Item 5,
                                // still marked PLAYING, gets STOPPED, and item 2 is set again by
                                // the block below.
                                if (!samePlaylist || !sameItem) {
                                    radio.cacheService.setStatus(fileName, CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current item's status follows the player: playing and streaming
                        // gives STREAMING, playing otherwise gives PLAYING, and paused gives
                        // PAUSED. Any other player state leaves it unchanged. This runs whether or
                        // not the item is downloading.
                        if (samePlaylist && sameItem) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.cacheService.setStatus(fileName, CacheState.STREAMING);
                                    result = true;
                                } else {
                                    radio.cacheService.setStatus(fileName, CacheState.PLAYING);
                                    result = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.setStatus(fileName, CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // With no player connection, only stale availability is cleared. Statuses and
                    // queued downloads are left alone.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.getUri();
                            if (radio.cacheService.isDownloading(fileName)
                                    && radio.cacheService.getCacheItem(fileName).isAvailable()
                                    && !(saveFiles && radio.isCached(fileName))) {
                                radio.cacheService.setAvailable(fileName, false);
                                result = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(result.booleanValue());
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean success = (Boolean) result;
        if (!isCancelled() && success.booleanValue()) {
            // The list adapter may not be set yet, in which case there is nothing to notify.
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
