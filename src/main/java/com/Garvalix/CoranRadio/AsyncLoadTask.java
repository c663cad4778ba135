package com.Garvalix.CoranRadio;

/**
 * The cache calls shared by AudioCacheService and the AudioCacheMap it delegates to. Keys are the
 * track URIs; an unknown URI gives the neutral value (empty item, NONE, "" or false).
 */
public interface AsyncLoadTask {
	CacheItem getCacheItem(String uriRef);

	/**
	 * The cache directory, not a file: downloads are written inside it.
	 */
	String getCacheFilename();

	void setListener(AudioCacheListener listener);

	/**
	 * The stored playback position of the track.
	 */
	void setProgress(String uriRef, int progress);

	void setProgressStatus(String uriRef, int progress, CacheState status);

	void setStatus(String uriRef, CacheState status);

	void setFilePath(String uriRef, String filePath);

	void setAvailable(String uriRef, boolean available);

	/**
	 * True for any entry, QUEUED included, so the downloader's events for it are not dropped.
	 */
	boolean isDownloading(String uriRef);

	/**
	 * True when the map has an entry; its file may be gone.
	 */
	boolean isCached(String uriRef);

	CacheState getStatus(String uriRef);

	String getFilePath(String uriRef);

	String getFileName(String uriRef);

	/**
	 * The file inside the cache directory that a new download of the URI is written to.
	 */
	String getTargetPath(String uriRef);
}
