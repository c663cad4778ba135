package com.Garvalix.CoranRadio;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: one CacheItem per track URI. Background tasks change it while the UI thread reads
 * it, so every access holds the map's lock; the listener is called outside it. The listener is not
 * parcelled or saved.
 */
public class AudioCacheMap implements AsyncLoadTask, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * The entry for uriRef, created when missing. Called with the lock held.
	 */
	private CacheItem entry(String uriRef) {
		CacheItem item = items.get(uriRef);
		if (item == null) {
			item = new CacheItem();
			items.put(uriRef, item);
		}
		return item;
	}

	private void statusChanged(String uriRef, CacheState status) {
		AudioCacheListener l;
		synchronized (this) {
			l = listener;
		}
		if (l != null) {
			l.onStatusChanged(uriRef, status);
		}
	}

	@Override
	public synchronized CacheItem getCacheItem(String uriRef) {
		CacheItem item = items.get(uriRef);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The app's folder on external storage, which needs no permission from API 19.
	 */
	@Override
	public String getCacheFilename() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.Garvalix.CoranRadio/cache/audio").getPath();
	}

	@Override
	public synchronized void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String uriRef, int progress) {
		entry(uriRef).progress = progress;
	}

	@Override
	public void setProgressStatus(String uriRef, int progress, CacheState status) {
		synchronized (this) {
			CacheItem item = entry(uriRef);
			item.progress = progress;
			item.status = status;
		}
		statusChanged(uriRef, status);
	}

	@Override
	public void setStatus(String uriRef, CacheState status) {
		synchronized (this) {
			entry(uriRef).status = status;
		}
		statusChanged(uriRef, status);
	}

	@Override
	public synchronized void setFilePath(String uriRef, String filePath) {
		entry(uriRef).filePath = filePath != null ? filePath : "";
	}

	@Override
	public synchronized void setAvailable(String uriRef, boolean available) {
		entry(uriRef).available = available;
	}

	@Override
	public synchronized boolean isDownloading(String uriRef) {
		return items.containsKey(uriRef);
	}

	@Override
	public synchronized boolean isCached(String uriRef) {
		return items.containsKey(uriRef);
	}

	@Override
	public synchronized CacheState getStatus(String uriRef) {
		return getCacheItem(uriRef).status;
	}

	@Override
	public synchronized String getFilePath(String uriRef) {
		return getCacheItem(uriRef).filePath;
	}

	@Override
	public synchronized String getFileName(String uriRef) {
		String filePath = getCacheItem(uriRef).filePath;
		return filePath.length() > 0 ? new File(filePath).getName() : "";
	}

	/**
	 * The whole URI, made safe as a file name, so equal names on different stations differ.
	 */
	@Override
	public String getTargetPath(String uriRef) {
		return new File(getCacheFilename(), uriRef.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
	}

	/**
	 * The cache file format of AudioCacheSaver and AudioCacheLoader.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.available);
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
		}
	}

	/**
	 * A download cannot survive the service that ran it, so DOWNLOADING comes back as QUEUED.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.entry(in.readUTF());
			item.status = CacheState.valueOf(in.readUTF());
			if (item.status == CacheState.DOWNLOADING) {
				item.status = CacheState.QUEUED;
			}
			item.available = in.readBoolean();
			item.progress = in.readInt();
			item.filePath = in.readUTF();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.available ? 1 : 0);
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = source.readInt(); n > 0; n--) {
				CacheItem item = map.entry(source.readString());
				item.status = CacheState.valueOf(source.readString());
				item.available = source.readInt() != 0;
				item.progress = source.readInt();
				item.filePath = source.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
