/*
 * Background pass over Radio124432's playlist that brings cache entries in line with storage,
 * network and player state. It reports whether anything changed. Entries marked available are set
 * unavailable when storage is missing or the file is not cached, and queued downloads are started
 * when downloads are allowed. With an audio service bound, it also moves the playing or streaming
 * mark to the player's current item and stops it elsewhere. On the UI thread, a true result with
 * no cancellation refreshes the list adapter.
 */
package com.Garvalix.CoranRadio;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Referenced classes of package com.Garvalix.CoranRadio:
//            Radio124432, AppStateHelper, AudioItem, AudioCacheService, 
//            CacheState, CacheItem

final class InfoRefreshTask extends AsyncTask
{

    InfoRefreshTask()
    {
    }

    /**
     * Returns a Boolean that is true when at least one cache entry was changed.
     */
    protected final Object doInBackground(Object params[])
    {
        boolean changed = false;
        // Without a playlist or a cache service there is nothing to check, and the result is
        // false.
        if(radio.playlist == null || radio.audioCacheService == null)
        {
            if(radio.playlist != null)
            {
                AudioCacheService audiocacheservice = radio.audioCacheService;
            }
            return new Boolean(changed);
        }
        // Both conditions are read once per run, so a change during the pass is seen only on the
        // next run.
        boolean storageAvailable = AppStateHelper.isStorageAvailable();
        boolean networkAvailable = AppStateHelper.isDownloadAllowed();
        if(radio.audioService != null)
        {
            // The current item is taken from the player only when the player holds this same
            // playlist, so items of another playlist are never treated as current.
            boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
            AudioItem currentItem;
            int count;
            if(isCurrentPlaylist)
                currentItem = radio.audioService.getCurrentItem();
            else
                currentItem = AudioItem.empty();
            count = radio.playlist.size();
            int k = 0;
            // Cancellation is checked before each item; changes made before it stay in effect.
            while(k < count && !isCancelled()) 
            {
                AudioItem item = radio.playlist.getItem(k);
                if(item != null)
                {
                    String url = item.getUri();
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    if(radio.audioCacheService.isDownloading(url))
                    {
                        CacheItem cacheitem = radio.audioCacheService.getCacheItem(url);
                        // the cached file is gone or storage is not available
                        if(cacheitem.isAvailable())
                        {
                            // With storage present, only entries whose file isCached rejects are
                            // downgraded; with no storage, every available entry is.
                            if(storageAvailable)
                            {
                                if(!radio.isCached(url))
                                {
                                    radio.audioCacheService.setAvailable(url, false);
                                    changed = true;
                                }
                            } else
                            {
                                radio.audioCacheService.setAvailable(url, false);
                                changed = true;
                            }
                        }
                        CacheState cachestate = cacheitem.getState();
                        // The else-if means a QUEUED entry with downloads disallowed falls to the
                        // next test, fails it, and is left as is.
                        if(networkAvailable && cachestate == CacheState.QUEUED)
                        {
                            // Only cacheable items that are not live streams are downloaded.
                            if(item.isCacheable() && !item.getType().isLiveStream())
                                radio.audioCacheService.download(item.getUri(), false, false);
                        } else
                        if(cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING)
                        {
                            // A playing or streaming mark on any item other than the player's
                            // current one is reset to STOPPED.
                            if(!isCurrentPlaylist || !isCurrentItem)
                            {
                                radio.audioCacheService.setStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current item's state is set on every pass while the player plays or
                    // pauses, whether or not it is downloading, so changed becomes true and the
                    // adapter is refreshed on each such run.
                    if(isCurrentPlaylist && isCurrentItem)
                    {
                        if(radio.audioService.isPlaying())
                        {
                            if(radio.audioService.isStreaming())
                            {
                                radio.audioCacheService.setStatus(url, CacheState.STREAMING);
                                changed = true;
                            } else
                            {
                                radio.audioCacheService.setStatus(url, CacheState.PLAYING);
                                changed = true;
                            }
                        } else
                        if(radio.audioService.isPaused())
                        {
                            radio.audioCacheService.setStatus(url, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                k++;
            }
        } else
        {
            // Without an audio service only availability is checked; play states are not touched.
            int count = radio.playlist.size();
            int i = 0;
            while(i < count && !isCancelled()) 
            {
                AudioItem item = radio.playlist.getItem(i);
                if(item != null)
                {
                    String url = item.getUri();
                    if(radio.audioCacheService.isDownloading(url) && radio.audioCacheService.getCacheItem(url).isAvailable())
                        if(storageAvailable)
                        {
                            if(!radio.isCached(url))
                            {
                                radio.audioCacheService.setAvailable(url, false);
                                changed = true;
                            }
                        } else
                        {
                            radio.audioCacheService.setAvailable(url, false);
                            changed = true;
                        }
                }
                i++;
            }

        }
        return new Boolean(changed);
    }

    protected final void onCancelled()
    {
    }

    /**
     * Runs on the UI thread and skips the refresh when cancelled or when nothing changed.
     */
    protected final void onPostExecute(Object obj)
    {
        Boolean boolean1 = (Boolean)obj;
        if(!isCancelled() && boolean1.booleanValue())
        {
            BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
            if(listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Must be assigned before the task is executed, since the constructor leaves it null.
     */
    Radio124432 radio;
}
