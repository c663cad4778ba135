package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The stand-in radio server must run on 8780 (CI starts it). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	/**
	 * Also used by SetRingtoneServiceTest to build its track URLs.
	 */
	static final String SERVER = "http://localhost:8780/";
	/**
	 * A one-slot array, because the lambdas passed to the tasks can only assign into an
	 * effectively final holder; each callback stores its result here.
	 */
	private final Object[] result = new Object[1];

	/**
	 * get() waits up to 20 seconds for the background work, then idling the main looper lets the
	 * task deliver to its callback, so result[0] is filled before it is returned.
	 */
	private Object await(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	@Test
	public void liveTaskReadsTheServersStatus() throws Exception {
		// Holding one open connection and reading a byte makes the server count a listener, which
		// is why the status shows 1 current and 1 unique listener.
		InputStream listener = new URL(SERVER + "5005/stream").openStream();
		try {
			listener.read();
			LiveInfoTask task = new LiveInfoTask(s -> result[0] = s);
			task.execute(SERVER + "5005/stream");
			StreamStatus status = (StreamStatus) await(task);
			assertEquals(1, status.getCurrentListeners());
			assertEquals(1, status.getUniqueListeners());
			assertEquals(1, status.getStreamStatus());
			assertEquals(128, status.getBitrate());
			assertEquals("Station 5005 live", status.getSongTitle());
		} finally {
			listener.close();
		}
		LiveInfoTask task = new LiveInfoTask(s -> result[0] = s);
		// Nothing listens on port 1, so the task falls back to the shared StreamStatus.empty()
		// instance, checked by identity.
		task.execute("http://localhost:1/5005/stream");
		assertSame(StreamStatus.empty(), await(task));
	}

	@Test
	public void tagTasksReadTheTags() throws Exception {
		String url = SERVER + "5005/programme.mp3";
		File file = File.createTempFile("track", ".mp3");
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
		// Robolectric's metadata retriever shadow looks tags up by data source, so the file
		// descriptor must be registered as a DataSource too.
		DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
		int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
				MediaMetadataRetriever.METADATA_KEY_YEAR };
		for (int key : keys) {
			ShadowMediaMetadataRetriever.addMetadata(url, key, "tag" + key);
			ShadowMediaMetadataRetriever.addMetadata(assetSource, key, "tag" + key);
		}
		RemoteInfoTask remote = new RemoteInfoTask(i -> result[0] = i);
		remote.execute(url);
		assertTags((TrackInfo) await(remote), keys);
		AssetInfoTask local = new AssetInfoTask(i -> result[0] = i);
		local.execute(asset);
		assertTags((TrackInfo) await(local), keys);
	}

	private static void assertTags(TrackInfo info, int[] keys) {
		// The expected string joins the three tags in key order, artist/album/year, each one "tag"
		// followed by its key.
		assertEquals("tag" + keys[0] + "/tag" + keys[1] + "/tag" + keys[2],
				info.getArtist() + "/" + info.getAlbum() + "/" + info.getYear());
	}
}
