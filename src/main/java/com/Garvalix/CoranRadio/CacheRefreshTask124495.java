/*
 * Reconciles the radio's playlist with the audio cache service on a background thread. For each
 * item it clears the cached flag when the file or storage is gone, starts downloads for queued
 * cacheable entries, resets stale PLAYING or STREAMING entries to STOPPED, and writes the current
 * item's live status from the audio service. doInBackground returns a Boolean telling whether any
 * entry changed. onPostExecute then refreshes the radio's list adapter only when that is true and
 * the task was not cancelled.
 */
package com.Garvalix.CoranRadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask124495
  extends AsyncTask
{
  /**
   * Read in both doInBackground and onPostExecute but not assigned in this class, so the caller
   * sets it before executing the task.
   */
  Radio124495 radio;
  
  // Brings the cache entries of the playlist in line with storage and playback state; returns whether any changed
  @Override
  protected final Object doInBackground(Object[] params)
  {
    boolean changed;
    // Without a playlist or a cache service there is nothing to reconcile, and the result is
    // false.
    if ((radio.playlist != null) && (radio.audioCacheService != null))
    {
      // Storage and download permission are read once per run, so a change during the loop is only
      // seen on the next run.
      boolean storageAvailable = AppStateHelper.isStorageAvailable();
      boolean downloadAllowed = AppStateHelper.isDownloadAllowed();
      if (radio.audioService != null)
      {
        // The current item counts only when the service plays this same playlist; otherwise
        // currentItem is AudioItem.empty(), and the later checks also test samePlaylist.
        boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
        AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
        int size = radio.playlist.size();
        changed = false;
        // Cancellation is checked before each item, so cancel stops the loop between items;
        // changes already made are kept.
        for (int i = 0; (i < size) && (!isCancelled()); i++)
        {
          AudioItem item = radio.playlist.getItem(i);
          if (item != null)
          {
            String url = item.getUri();
            boolean isCurrent = item.isSameAs(currentItem);
            if (radio.audioCacheService.isCached(url))
            {
              CacheItem cacheItem = radio.audioCacheService.getCacheItem(url);
              // A cached flag is cleared when storage is unavailable or no cached file exists for
              // the url.
              if ((cacheItem.isAvailable()) && (!(storageAvailable && radio.isCachedLocally(url))))
              {
                radio.audioCacheService.setAvailable(url, false);
                changed = true;
              }
              CacheState state = cacheItem.getState();
              // A QUEUED entry with downloads disallowed also skips the else-if below, because
              // that branch matches only PLAYING or STREAMING.
              if ((downloadAllowed) && (state == CacheState.QUEUED))
              {
                // A download is started only for a cacheable item not yet available; starting it
                // does not set changed.
                if ((item.isCacheable()) && (!cacheItem.isAvailable())) {
                  radio.audioCacheService.download(item.getUri(), false, false);
                }
              }
              else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
              {
                // An entry still marked PLAYING or STREAMING that is not the service's current
                // item, for example after playback moved on, is reset to STOPPED.
                radio.audioCacheService.setStatus(url, CacheState.STOPPED);
                changed = true;
              }
            }
            // This runs after the stale-status reset, so the service's live state wins for the
            // current item; if the service is neither playing nor paused, the entry is left as it
            // is.
            if ((samePlaylist) && (isCurrent))
            {
              if (radio.audioService.isPlaying())
              {
                if (radio.audioService.isStreaming())
                {
                  radio.audioCacheService.setStatus(url, CacheState.STREAMING);
                  changed = true;
                }
                else
                {
                  radio.audioCacheService.setStatus(url, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (radio.audioService.isPaused())
              {
                radio.audioCacheService.setStatus(url, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        // Without the audio service only the availability check runs; statuses and downloads are
        // left alone.
        int size = radio.playlist.size();
        changed = false;
        for (int i = 0; (i < size) && (!isCancelled()); i++)
        {
          AudioItem item = radio.playlist.getItem(i);
          if (item != null)
          {
            String url = item.getUri();
            if ((radio.audioCacheService.isCached(url)) && (radio.audioCacheService.getCacheItem(url).isAvailable()) && (!(storageAvailable && radio.isCachedLocally(url))))
            {
              radio.audioCacheService.setAvailable(url, false);
              changed = true;
            }
          }
        }
      }
    }
    else
    {
      if (radio.playlist != null) {
        AudioCacheService service = radio.audioCacheService;
      }
      changed = false;
    }
    // Boxed because the raw AsyncTask passes results to onPostExecute as an Object.
    return new Boolean(changed);
  }

  /**
   * A cancelled task gets this callback instead of onPostExecute, so no list refresh follows a
   * cancel.
   */
  @Override
  protected final void onCancelled() {}
  
  @Override
  protected final void onPostExecute(Object paramObject)
  {
    Boolean changed = (Boolean)paramObject;
    // Skipping the refresh when nothing changed avoids redrawing the list on every run.
    if ((!isCancelled()) && (changed))
    {
      // Cast to BaseAdapter to reach notifyDataSetChanged; a screen with no adapter yet is
      // skipped.
      BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
      if (listAdapter != null) {
        listAdapter.notifyDataSetChanged();
      }
    }
  }
}
