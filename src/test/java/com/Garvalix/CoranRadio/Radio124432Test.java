/*
 * Checks the station 124432 screen from launch: the title, the expanded rows with the live row
 * marked, the stream URI named after the station, and a click that moves the mark to the second
 * row. It ends with the time display, which stays visible while playing but blinks once paused.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124432Test {
	@Test
	public void opensExpandsPlaysARowAndBlinksOnlyWhilePaused() {
		final StationHarness<Radio124432> h = new StationHarness<>(Radio124432.class, Radio124432_PlaylistManager.class);
		final Radio124432 a = h.open();
		assertEquals("Radio 124432", h.title());
		assertEquals(Arrays.asList("\u25B6 " + Radio124427Test.LIVE, Radio124427Test.PROGRAMME), h.rows());
		assertEquals("Live stream", h.nowPlaying());
		assertEquals("http://localhost:8780/124432/stream", h.audio.getCurrentItem().getUri());
		// Position 1 with id 1 picks the second row, the recorded programme; no row view is
		// passed.
		a.getListView().performItemClick(null, 1, 1);
		h.run();
		assertEquals(Arrays.asList(Radio124427Test.LIVE, "\u25B6 " + Radio124427Test.PROGRAMME), h.rows());
		assertEquals("Recorded programme", h.nowPlaying());
		final View time = a.findViewById(R.id.time_current);
		StationHarness.idle(600);
		assertEquals(View.VISIBLE, time.getVisibility());
		h.click(R.id.pause);
		StationHarness.idle(600);
		assertEquals(View.INVISIBLE, time.getVisibility());
	}
}
