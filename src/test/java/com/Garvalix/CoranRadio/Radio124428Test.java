/*
 * Runs the station 124428 screen under Robolectric through StationHarness. One test checks the
 * opened screen, its expanded rows and stream, then the live-info dialog raised by a context menu
 * item once infoTask completes. The other swaps in ReorderingManager and checks that a refresh
 * that reverses the track order leaves the stopped track marked current.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The station screen as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124428Test {
	@Test
	public void opensExpandsPlaysAndShowsLiveInfo() throws Exception {
		final StationHarness<Radio124428> h = new StationHarness<>(Radio124428.class, Radio124428_PlaylistManager.class);
		final Radio124428 a = h.open();
		assertEquals("Radio 124428", h.title());
		assertEquals(Arrays.asList("\u25B6 " + Radio124427Test.LIVE, Radio124427Test.PROGRAMME), h.rows());
		assertEquals("Live stream", h.nowPlaying());
		assertEquals("http://localhost:8780/124428/stream", h.audio.getCurrentItem().getUri());
		a.onContextItemSelected(Radio124427Test.row(6, 0));
		// Future.get waits up to 20 seconds and throws on timeout, which the test declares, so a
		// server that never answers fails the test instead of hanging it.
		a.infoTask.get(20, TimeUnit.SECONDS);
		StationHarness.idle(0);
		assertEquals("Live stream\n\nStation 124428 live",
				StationHarness.text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
	}

	/** The station's manager; with reversed set, it expands the tracks in the opposite order. */
	public static class ReorderingManager extends Radio124428_PlaylistManager {
		/**
		 * Static because the harness is given only the class and builds the manager itself, so the
		 * test has no instance to set; it stays set for the whole JVM until cleared.
		 */
		static boolean reversed;

		@Override
		public Resources getResources() {
			final Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String[] getStringArray(final int id) {
					final String[] a = r.getStringArray(id);
					if (reversed) {
						// Arrays.asList is backed by the array, so reversing the list reorders a
						// itself, and that same array is returned.
						Collections.reverse(Arrays.asList(a));
					}
					return a;
				}
			};
		}
	}

	@Test
	public void aRefreshThatReordersTheTracksKeepsTheStoppedOneCurrent() throws Exception {
		final StationHarness<Radio124428> h = new StationHarness<>(Radio124428.class, ReorderingManager.class);
		h.open();
		// Stopped, the service leaves the index alone, so the carried-over one shows.
		h.menu(R.id.stop);
		try {
			ReorderingManager.reversed = true;
			h.menu(R.id.refresh);
		} finally {
			ReorderingManager.reversed = false;
		}
		// The rows were LIVE then PROGRAMME before the refresh; reversed, LIVE sits at index 1 and
		// still carries the mark, which after the stop is the bullet rather than the triangle.
		assertEquals(Arrays.asList(Radio124427Test.PROGRAMME, "\u2022 " + Radio124427Test.LIVE), h.rows());
	}
}
