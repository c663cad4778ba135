/*
 * Service that downloads files on worker threads, keyed by source URI. onStartCommand either
 * starts a Download thread for a new URI or flags an existing one as cancelled. Each thread
 * reports through post, which runs on the main thread, removes the entry on a final event and
 * stops the service once no download remains. The downloads map is touched only from
 * onStartCommand, onDestroy and posted runnables, all of which run on the main thread.
 */
package com.Garvalix.CoranRadio;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads FROM_URI into TO_PATH, one thread per URI. It broadcasts DOWNLOADING when the transfer
 * starts and about once a second during it, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). The data goes to TO_PATH + ".part", renamed only when complete, so a cancelled
 * or failed download leaves no file. The CANCEL action is handled at once, not queued behind a
 * download; the thread stops at its next read.
 */
public class FileDownloader extends Service {
	/**
	 * The no-argument Handler binds to the main thread: the map and the broadcasts are handled
	 * there.
	 */
	final private Handler handler = new Handler();
	/**
	 * Active downloads by source URI; a start intent for a URI already here is ignored until that
	 * download's final event removes it.
	 */
	final private HashMap<String, Download> downloads = new HashMap<String, Download>();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String fromUri = intent.getStringExtra(AudioCacheService.IntentExtra.FROM_URI);
		if ("com.Garvalix.CoranRadio.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download download = downloads.get(fromUri);
			if (download != null) {
				download.cancelled = true;
			}
		} else if (intent.getAction() == null && fromUri != null && !downloads.containsKey(fromUri)) {
			// Only intents with no action and a FROM_URI start work; the entry is stored before
			// the thread starts so that its posted events find it.
			Download download = new Download(intent);
			downloads.put(fromUri, download);
			download.start();
		}
		// Covers intents that started nothing, such as a cancel while no download runs, so the
		// service does not linger.
		if (downloads.isEmpty()) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Threads are only flagged, not joined; each one still posts its final event afterwards.
		for (Download download : downloads.values()) {
			download.cancelled = true;
		}
	}

	/**
	 * Sends the broadcast from the main thread; a final one also ends the download's entry.
	 */
	final void post(final Download download, final String event, final String errorMessage) {
		// Any event other than DOWNLOADING is final.
		final boolean last = !"DOWNLOADING".equals(event);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (last) {
					downloads.remove(download.fromUri);
				}
				Intent intent = new Intent("com.Garvalix.CoranRadio.FileDownloader.broadcast." + event);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setPackage(getPackageName());
				intent.putExtra(AudioCacheService.IntentExtra.FROM_URI, download.fromUri);
				intent.putExtra(AudioCacheService.IntentExtra.TO_PATH, download.toPath);
				intent.putExtra(AudioCacheService.IntentExtra.AUTOPLAY, download.autoplay);
				if (errorMessage != null) {
					intent.putExtra(AudioCacheService.IntentExtra.ERROR_MESSAGE, errorMessage);
				}
				sendBroadcast(intent);
				// The service stops only after the last final event, so it stays alive while other
				// downloads run.
				if (last && downloads.isEmpty()) {
					stopSelf();
				}
			}
		});
	}

	final class Download extends Thread {
		final String fromUri;
		final String toPath;
		final String accept;
		final boolean autoplay;
		final boolean overwrite;
		final ArrayList<String> unacceptableMimeTypes;
		volatile boolean cancelled;

		Download(Intent intent) {
			fromUri = intent.getStringExtra(AudioCacheService.IntentExtra.FROM_URI);
			toPath = intent.getStringExtra(AudioCacheService.IntentExtra.TO_PATH);
			accept = intent.getStringExtra(AudioCacheService.IntentExtra.ACCEPT_HEADER);
			autoplay = intent.getBooleanExtra(AudioCacheService.IntentExtra.AUTOPLAY, false);
			overwrite = intent.getBooleanExtra(AudioCacheService.IntentExtra.OVERWRITE, false);
			unacceptableMimeTypes = intent.getStringArrayListExtra(AudioCacheService.IntentExtra.UNACCEPTABLE_MIME_TYPES);
		}

		@Override
		public void run() {
			// event starts as ERROR, so any early return or exception that leaves it unchanged is
			// reported as an error.
			String event = "ERROR";
			String errorMessage = null;
			File part = null;
			URLConnection connection = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				File target = new File(toPath);
				part = new File(toPath + ".part");
				// With overwrite off, an existing target counts as DOWNLOADED without any network
				// access; the finally block still posts it.
				if (!overwrite && target.exists()) {
					event = "DOWNLOADED";
					return;
				}
				target.getParentFile().mkdirs();
				connection = new URL(fromUri).openConnection();
				// Both timeouts are 15 seconds; a stalled connect or read throws and ends as
				// ERROR.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				if (connection instanceof HttpURLConnection) {
					HttpURLConnection http = (HttpURLConnection)connection;
					// Any status other than 200 returns early, giving a message such as "HTTP 404
					// Not Found: " followed by the URI.
					if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
						errorMessage = "HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri;
						return;
					}
				}
				String contentType = connection.getContentType();
				if (contentType != null && unacceptableMimeTypes != null) {
					for (String mimeType : unacceptableMimeTypes) {
						// This is a prefix match, so an entry "text/" rejects "text/html;
						// charset=utf-8".
						if (contentType.startsWith(mimeType)) {
							errorMessage = "Unacceptable content type " + contentType + ": " + fromUri;
							return;
						}
					}
				}
				in = connection.getInputStream();
				out = new FileOutputStream(part);
				// The first DOWNLOADING event is sent only after the stream and the .part file are
				// open, so nothing is broadcast while connecting.
				post(this, "DOWNLOADING", null);
				long reported = SystemClock.uptimeMillis();
				byte[] buffer = new byte[8192];
				int n;
				while (!cancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					// Progress is sent at most once per 1000 ms of uptime, checked after each
					// write, and carries no byte count.
					if (SystemClock.uptimeMillis() - reported >= 1000) {
						reported = SystemClock.uptimeMillis();
						post(this, "DOWNLOADING", null);
					}
				}
				out.close();
				out = null;
				if (!cancelled) {
					if (part.renameTo(target)) {
						event = "DOWNLOADED";
					} else {
						errorMessage = "Cannot write " + toPath;
					}
				}
			} catch (Exception e) {
				errorMessage = e.toString();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					// nothing left to save
				}
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection)connection).disconnect();
				}
				// After a successful rename the .part path no longer exists, so this delete only
				// removes leftover partial data.
				if (part != null) {
					part.delete();
				}
				// Cancellation overrides an error, but a finished or already existing file still
				// reports DOWNLOADED even if the cancel came late.
				if (cancelled && !"DOWNLOADED".equals(event)) {
					post(this, "CANCELLED", null);
				} else {
					post(this, event, "ERROR".equals(event) ? errorMessage : null);
				}
			}
		}
	}
}
