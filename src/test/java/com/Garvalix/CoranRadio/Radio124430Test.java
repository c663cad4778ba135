package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station screen as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124430Test {
	@Test
	public void opensExpandsPlaysAndBlinksOnlyWhilePaused() {
		final StationHarness<Radio124430> h = new StationHarness<>(Radio124430.class, Radio124430_PlaylistManager.class);
		final Radio124430 a = h.open();
		assertEquals("Radio 124430", h.title());
		assertEquals(Arrays.asList("\u25B6 " + Radio124427Test.LIVE, Radio124427Test.PROGRAMME), h.rows());
		assertEquals("Live stream", h.nowPlaying());
		assertEquals("http://localhost:8780/124430/stream", h.audio.getCurrentItem().getUri());
		a.getListView().performItemClick(null, 1, 1);
		h.run();
		assertEquals(Arrays.asList(Radio124427Test.LIVE, "\u25B6 " + Radio124427Test.PROGRAMME), h.rows());
		assertEquals("Recorded programme", h.nowPlaying());
		// This screen's receiver had the timer the other way round: the time blinks only while paused.
		final View time = a.findViewById(R.id.time_current);
		StationHarness.idle(600);
		assertEquals(View.VISIBLE, time.getVisibility());
		h.click(R.id.pause);
		StationHarness.idle(600);
		assertEquals(View.INVISIBLE, time.getVisibility());
	}
}
