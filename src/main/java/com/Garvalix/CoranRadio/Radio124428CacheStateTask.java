package com.Garvalix.CoranRadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/** Async task to update cache state for list items. */
final class Radio124428CacheStateTask extends AsyncTask {

    /**
     * Set by the caller before execute(); doInBackground dereferences it at its first step.
     */
    Radio124428 radio;

    /**
     * Background pass over the activity's playlist. Returns true when any availability flag or
     * status changed, so the list can refresh.
     */
    @Override
	protected Boolean doInBackground(Object... arg0) {
		boolean updated = false;
		// re-check file cache availability for all list items.
		if (radio.playlist != null && radio.audioCacheService != null) {
			final boolean autoUnCache = AppStateHelper.isStorageAvailable();
			final boolean queueCheckEnabled = AppStateHelper.isDownloadAllowed();
			boolean playlistSame = false;
			if (radio.audioService != null) {
				final Playlist pl = radio.audioService.getPlaylist();
				// Statuses follow the service only when it holds this same playlist; otherwise
				// AudioItem.empty() matches no item.
				playlistSame = radio.playlist.isSamePlaylist(pl);
				// get current item if playlist the same.
				AudioItem playing;
				if (playlistSame) {
					playing = radio.audioService.getCurrentItem();
				} else {
					playing = AudioItem.empty();
				}
				final int count = radio.playlist.size();
				// Cancellation is checked between items; earlier changes are kept.
				for (int i = 0; i < count && !this.isCancelled(); i++) {
					final AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						final String key = item.getUri();
						final boolean isCurrent = item.isSameAs(playing);
						if (radio.audioCacheService.isDownloading(key)) {
							final CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
							// A ready item loses availability unless the cache setting is on and
							// the item is protected.
							if (cacheItem.isAvailable() && (!autoUnCache || !radio.isTrackCached(key))) {
								radio.audioCacheService.setAvailable(key, false);
								updated = true;
							}
							// check if download has started for queued items.
							final CacheState cstate = cacheItem.getState();
							// With queue checks on, a queued auto-cache item whose download has
							// not finished is requested again.
							if (queueCheckEnabled && cstate == CacheState.QUEUED) {
								// refresh queued item to start downloading.
								if (item.isCacheable() && !cacheItem.isAvailable()) {
									radio.audioCacheService.download(item.getUri(), false, false);
								}
							}
							else if (cstate == CacheState.PLAYING || cstate == CacheState.STREAMING) {
								// check if the active download is no longer playing.
								if (!playlistSame || !isCurrent) {
									// mark as stopped if download active but not playing in audio service.
									radio.audioCacheService.setStatus(key, CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// update statuses for the item currently active in audio service.
						if (playlistSame && isCurrent) {
							// Also runs for a current item that is not downloading. Neither
							// playing nor paused leaves its status as is.
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setStatus(key, CacheState.STREAMING);
									updated = true;
								} else {
									radio.audioCacheService.setStatus(key, CacheState.PLAYING);
									updated = true;
								}
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setStatus(key, CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
			}
			else {
				// (audioService == null)
				// only release ready cache items.
				final int count = radio.playlist.size();
				// No service means no current item, so only ready items are released.
				for (int i = 0; i < count && !this.isCancelled(); i++) {
					final AudioItem item = radio.playlist.getItem(i);
					if (item != null) {
						final String key = item.getUri();
						if (radio.audioCacheService.isDownloading(key)) {
							final CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
							if (cacheItem.isAvailable() && (!autoUnCache || !radio.isTrackCached(key))) {
								radio.audioCacheService.setAvailable(key, false);
								updated = true;
							}
						}
					}
				}
			}
		}
		return new Boolean(updated);
	}

	@Override
	protected void onCancelled() {
		// nothing to do.
	}

	@Override
	protected void onPostExecute(Object x) {
        Boolean result = (Boolean) x;
        // Cancelled tasks and unchanged results skip notifyDataSetChanged.
        if (!this.isCancelled() && result.booleanValue()) {
            BaseAdapter list = (BaseAdapter)radio.getListAdapter();
            if (list != null) {
            	list.notifyDataSetChanged();
            }
        }
	}
}
