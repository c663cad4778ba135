package com.Garvalix.CoranRadio;

/**
 * Told of changes to the cache map. Background tasks change the map too, so the calls may come
 * from any thread.
 */
public interface AudioCacheListener {
	void onCacheListUpdated();

	void onStatusChanged(String uriRef, CacheState status);
}
