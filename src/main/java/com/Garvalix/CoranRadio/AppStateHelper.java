package com.Garvalix.CoranRadio;

import android.os.Environment;

/**
 * The device-state flags the cache service and the cache tasks read. The cache folder lives on
 * external storage (AudioCacheMap.getCacheFilename).
 */
public class AppStateHelper {
	/**
	 * Delay before the cache service deletes a checked file.
	 */
	public static final int MINDELAYMILLIS = 250;

	/**
	 * Cached files can be read: external storage is mounted, perhaps read-only.
	 */
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Files can be written to or deleted from the cache folder.
	 */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A queued download may be started. Without a Context the network cannot be asked, so this is
	 * the storage check; a download without network ends in ERROR.
	 */
	public static boolean isDownloadAllowed() {
		return isStorageWritable();
	}
}
