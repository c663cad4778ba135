/*
 * Opens station 124442 and checks that the manager loads then expands, the rows, the stream URI,
 * and a click that moves the mark and the now-playing text to the second row. Pause and play then
 * test the time display, and two broadcasts test the ringtone and playlist-error toasts.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The station as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124442Test {
	@Test
	public void opensExpandsPlaysARowAndBlinksOnlyWhilePausedAndToastsResults() {
		final StationHarness<Radio124442> h = new StationHarness<>(Radio124442.class, Radio124442_PlaylistManager.class);
		h.open();
		assertEquals("Radio 124442", h.title());
		assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions);
		assertEquals(Arrays.asList("\u25B6 " + Radio124427Test.LIVE, Radio124427Test.PROGRAMME), h.rows());
		assertEquals("http://localhost:8780/124442/stream", h.audio.getCurrentItem().getUri());
		h.get().getListView().performItemClick(null, 1, 1);
		h.run();
		assertEquals(Arrays.asList(Radio124427Test.LIVE, "\u25B6 " + Radio124427Test.PROGRAMME), h.rows());
		assertEquals("Recorded programme", h.nowPlaying());
		// Its own receivers (the .2.java files) start the timer on Paused and stop it otherwise.
		h.click(R.id.pause);
		StationHarness.idle(600);
		assertEquals(View.INVISIBLE, h.get().findViewById(R.id.time_current).getVisibility());
		h.click(R.id.play);
		// Checked right after the click with no idle, so showing the time on play has to happen at
		// once.
		assertEquals(View.VISIBLE, h.get().findViewById(R.id.time_current).getVisibility());
		h.app.sendBroadcast(new Intent("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET"));
		StationHarness.idle(0);
		assertEquals("The track is set", ShadowToast.getTextOfLatestToast());
		// Only an action named after this station's class is expected to reach its receiver; the
		// STATUS extra chooses the toast text.
		h.app.sendBroadcast(new Intent("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.ERROR")
				.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
		StationHarness.idle(0);
		assertEquals("Could not expand the playlist", ShadowToast.getTextOfLatestToast());
	}
}
