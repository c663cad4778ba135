package com.Garvalix.CoranRadio;

/**
 * State of one cache entry. The names are broadcast (STATUS extra) and stored in the cache file,
 * so they must not change.
 */
public enum CacheState {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
