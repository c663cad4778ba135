package com.Garvalix.CoranRadio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Sets a track as ringtone, notification sound or alarm sound, as started by the screens'
 * setTrackAs: extras AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist folder of an asset,
 * may be empty) and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM). It copies the track into the external storage folder for the type, enters the copy
 * in the media store with the type's flag, makes it the default for the type and broadcasts
 * RINGTONE_SET, or ERROR on any failure (live stream, no external storage, unreadable track).
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.Garvalix.CoranRadio.SetRingtoneService.";
	private static final String TAG = "SetRingtoneService";
	private static final int TIMEOUT_MILLIS = 15000;

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean set = false;
		try {
			set = setSound((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
					intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
					intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
		} catch (IOException e) {
			Log.w(TAG, "could not copy the track", e);
		} catch (RuntimeException e) {
			// For instance a SecurityException without the right to write the settings.
			Log.w(TAG, "could not set the track", e);
		}
		Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
				: (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : null;
		if (item == null || directory == null || item.getType().isLiveStream()
				|| !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		File file = new File(dir, fileName(item));
		copy(open(item, folder), file);

		String path = file.getAbsolutePath();
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType == null) ? "audio/mpeg" : mimeType);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri sound = getContentResolver().insert(table, values);
		if (sound == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
		// RingtoneManager ignores a sound it can't read, without saying so.
		return sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
	}

	/** The title names the copy, as many stations' files share a name; the URI gives the ending. */
	private static String fileName(AudioItem item) {
		String name = Uri.parse(item.getUri()).getLastPathSegment();
		name = (name == null) ? "" : name;
		int dot = name.lastIndexOf('.');
		String title = (item.getTitle() == null) ? "" : item.getTitle().replaceAll("[^\\p{L}\\p{N}_-]+", "_");
		if (title.length() == 0) {
			return (name.length() == 0) ? "track.mp3" : name;
		}
		return title + ((dot < 0) ? ".mp3" : name.substring(dot));
	}

	/** An asset lies under the playlist folder; a file track is a URL or an absolute path. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		String uri = item.getUri();
		if (item.isAsset()) {
			return getAssets().open((folder == null || folder.length() == 0) ? uri : folder + "/" + uri);
		}
		if (uri.startsWith("/")) {
			return new FileInputStream(uri);
		}
		URLConnection connection = new URL(uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection.getInputStream();
	}

	private static void copy(InputStream in, File file) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			try {
				in.close();
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
	}
}
