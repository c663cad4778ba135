/*
 * Opens station 124487 and checks that the live row is marked and actually playing, and that the
 * time display blinks only after a pause. While still paused, the live-info menu item must fill
 * the dialog title with the stream name and the text infoTask produces for this station.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The station screen as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124487Test {
	@Test
	public void opensExpandsPlaysBlinksOnlyWhilePausedAndShowsLiveInfo() throws Exception {
		final StationHarness<Radio124487> h = new StationHarness<>(Radio124487.class, Radio124487_PlaylistManager.class);
		final Radio124487 a = h.open();
		assertEquals("Radio 124487", h.title());
		assertEquals(Arrays.asList("\u25B6 " + Radio124427Test.LIVE, Radio124427Test.PROGRAMME), h.rows());
		assertEquals("Live stream", h.nowPlaying());
		assertEquals(PlayerState.Playing, h.audio.getState());
		final View time = a.findViewById(R.id.time_current);
		StationHarness.idle(600);
		assertEquals("the time stays while playing", View.VISIBLE, time.getVisibility());
		h.click(R.id.pause);
		StationHarness.idle(600);
		assertEquals("the time blinks while paused", View.INVISIBLE, time.getVisibility());
		a.onContextItemSelected(Radio124427Test.row(6, 0));
		// Waits up to 20 seconds on the task, so a server that never answers ends the test with a
		// timeout rather than a hang.
		a.infoTask.get(20, TimeUnit.SECONDS);
		StationHarness.idle(0);
		assertEquals("Live stream\n\nStation 124487 live",
				StationHarness.text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
	}
}
