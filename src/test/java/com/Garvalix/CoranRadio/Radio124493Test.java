/*
 * Opens the Radio 124493 screen through StationHarness and checks what a listener sees once every
 * started service has run: the title, two rows with only the first marked as playing, and
 * AudioService playing this station's live stream.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124493Test {
	@Test
	public void opensExpandsAndPlaysTrackZero() {
		final StationHarness<Radio124493> h = new StationHarness<>(Radio124493.class, Radio124493_PlaylistManager.class);
		h.open();
		assertEquals("Radio 124493", h.title());
		assertEquals(Arrays.asList("\u25B6 Live stream - The station's live broadcast",
				"Recorded programme - A recorded programme of the station"), h.rows());
		assertEquals("Live stream", h.nowPlaying());
		// The station number inside the URI shows that the playlist came from this station's own
		// manager.
		assertEquals("http://localhost:8780/124493/stream", h.audio.getCurrentItem().getUri());
		assertEquals(PlayerState.Playing, h.audio.getState());
	}
}
