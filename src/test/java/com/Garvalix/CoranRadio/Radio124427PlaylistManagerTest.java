/*
 * Runs the Radio124427 playlist manager, an intent service, with one intent per call and reads the
 * last broadcast it sent; status turns that broadcast into "ACTION STATUS". The nested Manager
 * subclass lets other tests point the first track file at liveUrl. The tests check that a missing
 * file gives NOT_FOUND and a file older than the maximum age gives STALE.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Radio124427PlaylistManagerTest {
	/**
	 * Static so a test can set it before the screen starts Manager; it must be reset to null
	 * afterwards, or later managers keep the replaced URL.
	 */
	static String liveUrl;

	/** The manager with its station's live-stream URL replaced by liveUrl. */
	public static class Manager extends Radio124427_PlaylistManager {
		@Override
		public Resources getResources() {
			final Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String[] getStringArray(final int id) {
					final String[] a = r.getStringArray(id);
					// Only the first entry of the track-files array changes; every other lookup
					// passes through unchanged.
					if ((liveUrl != null) && (id == R.array.Radio124427_track_files)) {
						a[0] = liveUrl;
					}
					return a;
				}
			};
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent run(final String action, final String filename) {
		// A maximum age of 1 ms makes any saved file older than that stale.
		return run(action, filename, 1L);
	}

	private Intent run(final String action, final String filename, final long maxAge) {
		final Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.action." + action)
				.putExtra(Radio124427_PlaylistManager.EXTRA_FILENAME, filename)
				.putExtra(Radio124427_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge)
				.putExtra(Radio124427_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Radio124427_track_files)
				.putExtra(Radio124427_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Radio124427_track_titles)
				.putExtra(Radio124427_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio124427_track_descriptions)
				.putExtra(Radio124427_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Radio124427_track_types);
		// handleIntent runs synchronously, so the broadcast is sent by the time it returns; with
		// no broadcast the get below throws.
		Robolectric.buildIntentService(Manager.class, intent).create().handleIntent();
		final List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static String status(final Intent broadcast) {
		return broadcast.getAction().replaceAll(".*\\.", "") + " "
				+ broadcast.getStringExtra(Radio124427_PlaylistManager.EXTRA_STATUS);
	}

	@Test
	public void loadOfAMissingFileIsNotFound() {
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", status(run("LOAD", "missing.json")));
	}

	@Test
	public void loadOfAStaleFileIsStale() throws Exception {
		new PlaylistFile(new PlaylistBuilder(app).setName("Radio124427/p").build()).save(app, "old.json");
		// Waiting 20 ms makes the file older than the 1 ms maximum age.
		Thread.sleep(20);
		assertEquals("PLAYLIST_NOT_LOADED STALE", status(run("LOAD", "old.json")));
	}
}
