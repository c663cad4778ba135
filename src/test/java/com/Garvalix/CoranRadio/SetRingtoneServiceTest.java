/*
 * Runs SetRingtoneService synchronously on a built intent and reads its answer from the last
 * broadcast the application sent. A file track with external storage mounted is saved, registered
 * through a fake media store and made the default notification sound. A live stream, or any track
 * without mounted storage, gets the error answer instead.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The stand-in radio server must run on 8780 (CI starts it): the file track comes from it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Extra names and broadcast actions all share this prefix, such as PREFIX + "ERROR".
	 */
	static final String PREFIX = "com.Garvalix.CoranRadio.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioItem programme = new AudioItem(TrackInfoTasksTest.SERVER + "5005/programme.mp3",
			"Programme 5005", "", AudioType.REMOTE_FILE, null, null, null);

	/** The device's media store: RingtoneManager takes only a sound whose type it names. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Registered under the "media" authority, so MediaStore URIs resolve here; insert always
		 * hands back id 7, which the first test then expects in the default-sound URI.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Runs the service's work on the calling thread and returns the action of the newest
	 * broadcast; it needs at least one broadcast to have been sent, or get(-1) throws.
	 */
	private String setAs(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "Radio5005").putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void setsAFileTrackAsNotificationSound() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(PREFIX + "RINGTONE_SET", setAs(programme, RingtoneManager.TYPE_NOTIFICATION));
		// RingtoneManager keeps the URI returned by insert, so its id is the fixed 7.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(7, ContentUris.parseId(sound));
		// The file name is the title with its space turned into an underscore: "Programme 5005"
		// becomes "Programme_5005.mp3". A size over 100000 bytes shows the bytes were actually
		// downloaded from the server, not just an empty file created.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
				"Programme_5005.mp3").length() > 100000);
	}

	@Test
	public void answersErrorForALiveStreamOrWithoutExternalStorage() {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioItem live = new AudioItem(TrackInfoTasksTest.SERVER + "5005/stream", "Live", "",
				AudioType.LIVE_STREAM, null, null, null);
		// Storage is still mounted here, so the error can come only from the live-stream type.
		assertEquals(PREFIX + "ERROR", setAs(live, RingtoneManager.TYPE_NOTIFICATION));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, even the file track that worked above is refused, this time for
		// the alarm type.
		assertEquals(PREFIX + "ERROR", setAs(programme, RingtoneManager.TYPE_ALARM));
	}
}
