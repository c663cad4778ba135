/*
 * Opens station 124481, checks its title and stream URI, then clicks the second row and checks
 * where the play mark and the now-playing text end up.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station screen as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124481Test {
	@Test
	public void opensExpandsAndPlaysATrack() {
		final StationHarness<Radio124481> h = new StationHarness<>(Radio124481.class, Radio124481_PlaylistManager.class);
		h.open();
		assertEquals("Radio 124481", h.title());
		assertEquals("http://localhost:8780/124481/stream", h.audio.getCurrentItem().getUri());
		h.get().getListView().performItemClick(null, 1, 1);
		h.run();
		// Each row reads title, " - ", description, and only the clicked row carries the mark.
		assertEquals(Arrays.asList("Live stream - The station's live broadcast",
				"\u25B6 Recorded programme - A recorded programme of the station"), h.rows());
		assertEquals("Recorded programme", h.nowPlaying());
	}
}
