/*
 * Walks the activity's playlist on a background thread and brings each downloading entry's cache
 * record in line with the storage check, the download permission and the player's state. If
 * anything changed, it then redraws the list on the UI thread. The task reads and writes fields of
 * the Radio124433 held in radio, which must be set before execute. Nothing happens unless both the
 * playlist and the cache service are present. Cancelling stops the loop between entries and skips
 * the redraw.
 */
package com.Garvalix.CoranRadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    Radio124433 radio;

    protected final void onCancelled() {
    }

    /**
     * Returns Boolean.TRUE when at least one cache record was changed. With an audio service
     * bound, each entry is also matched against the service's current item. Without one, only the
     * availability flag is corrected.
     */
    protected final Object doInBackground(Object[] params) {
        boolean needsRefresh = false;
        if (this.radio.playlist != null && this.radio.cacheService != null) {
            boolean keepCache = AppStateHelper.isStorageAvailable();
            final boolean queueDownloads = AppStateHelper.isDownloadAllowed();
            if (this.radio.audioService != null) {
                final Playlist audioItem = this.radio.audioService.getPlaylist();
                boolean samePlaylist = this.radio.playlist.matches(audioItem);
                // When the service holds a different playlist, entries are compared against the
                // empty item instead of that playlist's current track.
                AudioItem currentItem = samePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.radio.playlist.size();
                int i = 0;

                // isCancelled is checked before each entry, so a cancel takes effect between
                // entries, not in the middle of one.
                while (i < size && !this.isCancelled()) {
                    AudioItem audioItem1 = this.radio.playlist.getItem(i);
                    if (audioItem1 != null) {
                        String url = audioItem1.getUri();
                        boolean sameTrack = audioItem1.isSameAs(currentItem);
                        if (this.radio.cacheService.isDownloading(url)) {
                            CacheItem item = this.radio.cacheService.getCacheItem(url);
                            CacheState status;

                            // A record still marked available is cleared unless keepCache is true
                            // and the activity reports the URL as cached. With keepCache false,
                            // every available record met here is cleared.
                            if (item.isAvailable() && !(keepCache && this.radio.isCached(url))) {
                                this.radio.cacheService.setAvailable(url, false);
                                needsRefresh = true;
                            }

                            status = item.getState();
                            // Queued entries are handed to download only when downloads are
                            // allowed, the item is cacheable and its record is not available.
                            if (queueDownloads && status == CacheState.QUEUED) {
                                if (audioItem1.isCacheable() && !item.isAvailable()) {
                                    this.radio.cacheService.download(audioItem1.getUri(), false, false);
                                }
                            } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                if (!samePlaylist || !sameTrack) {
                                    this.radio.cacheService.setStatus(url, CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }

                        // The current track's status mirrors the player: PAUSED when paused, and
                        // STREAMING or PLAYING while playing. It is left unchanged when neither.
                        // Unlike the block above, this runs whether or not the entry is
                        // downloading.
                        if (samePlaylist && sameTrack) {
                            if (!this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isPaused()) {
                                    this.radio.cacheService.setStatus(url, CacheState.PAUSED);
                                    needsRefresh = true;
                                }
                            } else {
                                boolean streaming = this.radio.audioService.isStreaming();
                                if (streaming) {
                                    this.radio.cacheService.setStatus(url, CacheState.STREAMING);
                                    needsRefresh = true;
                                } else {
                                    this.radio.cacheService.setStatus(url, CacheState.PLAYING);
                                    needsRefresh = true;
                                }
                            }
                        }
                    }

                    ++i;
                }
            } else {
                int size = this.radio.playlist.size();
                int i = 0;

                while (i < size && !this.isCancelled()) {
                    AudioItem audioItem4 = this.radio.playlist.getItem(i);
                    if (audioItem4 != null) {
                        String url = audioItem4.getUri();
                        if (this.radio.cacheService.isDownloading(url)) {
                            CacheItem item = this.radio.cacheService.getCacheItem(url);
                            if (item.isAvailable() && !(keepCache && this.radio.isCached(url))) {
                                this.radio.cacheService.setAvailable(url, false);
                                needsRefresh = true;
                            }
                        }
                    }

                    ++i;
                }
            }
        }
        // The flag is boxed because this raw AsyncTask returns Object.
        return new Boolean(needsRefresh);
    }

    protected final void onPostExecute(Object o) {
        Boolean needsRefresh = (Boolean) o;
        // Runs on the UI thread. A cancelled task or an unchanged result leaves the list as it is,
        // and a null adapter is skipped.
        if (!this.isCancelled() && needsRefresh) {
            BaseAdapter adapter = (BaseAdapter) this.radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
}
