package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124492Test {
	@Test
	public void opensExpandsPlaysTrackZeroAndBlinksOnlyWhilePaused() {
		final StationHarness<Radio124492> h = new StationHarness<>(Radio124492.class, Radio124492_PlaylistManager.class);
		h.open();
		assertEquals("Radio 124492", h.title());
		assertEquals(Arrays.asList("\u25B6 Live stream - The station's live broadcast",
				"Recorded programme - A recorded programme of the station"), h.rows());
		assertEquals("Live stream", h.nowPlaying());
		assertEquals("http://localhost:8780/124492/stream", h.audio.getCurrentItem().getUri());
		assertEquals(PlayerState.Playing, h.audio.getState());
		// This screen had the timer the other way round: the time blinks only while paused.
		StationHarness.idle(1100);
		assertEquals(View.VISIBLE, h.get().findViewById(R.id.time_current).getVisibility());
		h.click(R.id.pause);
		StationHarness.idle(600);
		assertEquals(View.INVISIBLE, h.get().findViewById(R.id.time_current).getVisibility());
	}
}
