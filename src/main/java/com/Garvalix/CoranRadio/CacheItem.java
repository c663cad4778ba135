package com.Garvalix.CoranRadio;

/**
 * One entry of the AudioCacheMap. Only the map changes the fields, under its lock.
 */
public class CacheItem {
	private static final CacheItem EMPTY = new CacheItem();
	CacheState status = CacheState.NONE;
	/**
	 * The cached file is on disk.
	 */
	boolean available;
	/**
	 * The stored playback position, written from AudioService.
	 */
	int progress;
	String filePath = "";

	/**
	 * The shared item returned for unknown URIs; it is never put into a map.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}

	public boolean isAvailable() {
		return available;
	}

	public CacheState getState() {
		return status;
	}
}
