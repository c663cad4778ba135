package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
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
		a.infoTask.get(20, TimeUnit.SECONDS);
		StationHarness.idle(0);
		assertEquals("Live stream\n\nStation 124428 live",
				StationHarness.text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
	}
}
