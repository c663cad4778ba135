/*
 * Opens station 124443, whose rows show a title and a description joined by " - ". It clicks the
 * second row and checks that this row becomes the marked, now-playing item and that the player is
 * in Playing state.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124443Test {
	@Test
	public void opensExpandsTheM3uAndPlaysARow() {
		final StationHarness<Radio124443> h = new StationHarness<>(Radio124443.class, Radio124443_PlaylistManager.class);
		h.open();
		assertEquals("Radio 124443", h.title());
		// The station number sits in the stream path, which ties this screen to its own stream.
		assertEquals("http://localhost:8780/124443/stream", h.audio.getCurrentItem().getUri());
		h.get().getListView().performItemClick(null, 1, 1);
		h.run();
		assertEquals(Arrays.asList("Live stream - The station's live broadcast",
				"\u25B6 Recorded programme - A recorded programme of the station"), h.rows());
		assertEquals("Recorded programme", h.nowPlaying());
		assertEquals(PlayerState.Playing, h.audio.getState());
	}
}
