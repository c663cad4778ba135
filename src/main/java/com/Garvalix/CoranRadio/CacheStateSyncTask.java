/*
 * Brings the cache service's per-track records in line with the playlist and the player off the UI
 * thread, then refreshes the list when anything changed. doInBackground walks every playlist item.
 * For each item the cache service tracks, it withdraws availability that can no longer be
 * confirmed, starts queued downloads, and stops stale playing states. When the player holds this
 * same playlist, the record of its current item is set to STREAMING, PLAYING or PAUSED. The
 * Boolean result tells onPostExecute whether to call notifyDataSetChanged.
 */
package com.Garvalix.CoranRadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateSyncTask extends AsyncTask {

    /** The radio. */
    Radio124442 radio;

    @Override
    protected final Object doInBackground(Object params[]) {
        boolean updateAdapter = false;
        if (radio.playlist == null || radio.audioCacheService == null) {
            return new Boolean(updateAdapter);
        }
        // Both settings are read once per run, so a change during the walk only counts on the next
        // run.
        boolean isConnected = AppStateHelper.isStorageAvailable();
        boolean queueingEnabled = AppStateHelper.isDownloadAllowed();
        // With a player service, availability and status are both reconciled; without one, only
        // the availability pass in the else branch runs.
        if (radio.audioService != null) {
            // isBound is true only when the player holds the same playlist. Otherwise radioStation
            // is AudioItem.empty(), and the status block below is skipped anyway because it also
            // needs isBound.
            boolean isBound = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
            AudioItem radioStation = isBound ? radio.audioService.getCurrentItem() : AudioItem.empty();
            int playlistSize = radio.playlist.size();
            // isCancelled is checked before each item, so a cancel ends the walk at the next item.
            // The size is read once, so items added during the walk are not visited.
            for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                AudioItem item = radio.playlist.getItem(i);
                if (item != null) {
                    String itemFilename = item.getUri();
                    boolean itemMatchesService = item.isSameAs(radioStation);
                    // getCacheItem is only called for URIs the cache service reports through
                    // isDownloading, and only those records get the availability and queue checks.
                    if (radio.audioCacheService.isDownloading(itemFilename)) {
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemFilename);
                        if (cacheItem.isAvailable()) {
                            // a cached entry whose file can no longer be confirmed is marked unavailable
                            boolean shouldDelete;
                            // Offline, every available entry is marked unavailable; online, only
                            // those whose file radio.isCached no longer finds.
                            if (!isConnected) {
                                shouldDelete = true;
                            } else {
                                shouldDelete = !radio.isCached(itemFilename);
                            }
                            if (shouldDelete) {
                                radio.audioCacheService.setAvailable(itemFilename, false);
                                updateAdapter = true;
                            }
                        }
                        CacheState state = cacheItem.getState();
                        // A QUEUED record is acted on only when downloads are allowed, and then
                        // only for cacheable items that are not live streams. Any other queued
                        // item stays queued.
                        if (queueingEnabled && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getType().isLiveStream()) {
                                radio.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // A record left in PLAYING or STREAMING is set to STOPPED when the
                            // player holds another playlist, or when this item is not the player's
                            // current one.
                            boolean shouldStop;
                            if (!isBound) {
                                shouldStop = true;
                            } else {
                                shouldStop = !itemMatchesService;
                            }
                            if (shouldStop) {
                                radio.audioCacheService.setStatus(itemFilename, CacheState.STOPPED);
                                updateAdapter = true;
                            }
                        }
                    }
                    // This block runs whether or not the item passed isDownloading. The current
                    // item's record follows the player: playing and streaming gives STREAMING,
                    // playing alone gives PLAYING, paused gives PAUSED. Any other player state
                    // leaves the record unchanged.
                    if (isBound && itemMatchesService) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setStatus(itemFilename, CacheState.STREAMING);
                                updateAdapter = true;
                            } else {
                                radio.audioCacheService.setStatus(itemFilename, CacheState.PLAYING);
                                updateAdapter = true;
                            }
                        } else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setStatus(itemFilename, CacheState.PAUSED);
                            updateAdapter = true;
                        }
                    }
                }
            }

        } else {
            // The same availability pass as above, with the same offline and isCached rules, but
            // no status changes.
            int playlistSize = radio.playlist.size();
            for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                AudioItem item = radio.playlist.getItem(i);
                if (item != null) {
                    String itemFilename = item.getUri();
                    if (radio.audioCacheService.isDownloading(itemFilename)) {
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(itemFilename);
                        if (cacheItem.isAvailable()) {
                            boolean shouldDelete;
                            if (!isConnected) {
                                shouldDelete = true;
                            } else {
                                shouldDelete = !radio.isCached(itemFilename);
                            }
                            if (shouldDelete) {
                                radio.audioCacheService.setAvailable(itemFilename, false);
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(updateAdapter);
    }

    /**
     * Nothing is rolled back on cancel: changes already sent to the cache service stay, and the
     * adapter is not refreshed.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        // This runs on the UI thread. The adapter is refreshed only when the task was not
        // cancelled and some record changed; a null adapter is skipped.
        Boolean updateAdapter = (Boolean) result;
        if (!isCancelled() && updateAdapter.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
