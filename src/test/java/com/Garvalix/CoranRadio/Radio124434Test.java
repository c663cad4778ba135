/*
 * Checks that station 124434 is declared as a launcher entry, then opens it. It follows the
 * manager's LOAD then EXPAND requests, the expanded rows, a row click that moves the play mark,
 * and the time blinking only while paused. Last come the toasts for a ringtone-set broadcast and
 * for a playlist error broadcast.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The station screen as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124434Test {
	@Test
	public void opensExpandsPlaysBlinksOnlyWhilePausedAndToastsResults() {
		final StationHarness<Radio124434> h = new StationHarness<>(Radio124434.class, Radio124434_PlaylistManager.class);
		final List<String> launchers = new ArrayList<String>();
		// Asks for this package's activities that answer ACTION_MAIN in the launcher category and
		// collects their class names.
		for (ResolveInfo r : h.app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(h.app.getPackageName()), 0)) {
			launchers.add(r.activityInfo.name);
		}
		assertTrue(launchers.contains(Radio124434.class.getName()));
		final Radio124434 a = h.open();
		assertEquals("Radio 124434", h.title());
		// The manager must be asked to load before it expands; any other order or an extra request
		// fails this list.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions);
		assertEquals(Arrays.asList("\u25B6 " + Radio124427Test.LIVE, Radio124427Test.PROGRAMME), h.rows());
		assertEquals("Live stream", h.nowPlaying());
		a.getListView().performItemClick(null, 1, 1);
		h.run();
		assertEquals(Arrays.asList(Radio124427Test.LIVE, "\u25B6 " + Radio124427Test.PROGRAMME), h.rows());
		assertEquals("Recorded programme", h.nowPlaying());
		final View time = a.findViewById(R.id.time_current);
		StationHarness.idle(600);
		assertEquals("the time stays while playing", View.VISIBLE, time.getVisibility());
		h.click(R.id.pause);
		StationHarness.idle(600);
		assertEquals("the time blinks while paused", View.INVISIBLE, time.getVisibility());
		h.app.sendBroadcast(new Intent("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET"));
		// Each broadcast is followed by idle(0) before the toast is read, so the receiver has had
		// its turn first.
		StationHarness.idle(0);
		assertEquals("The track is set", ShadowToast.getTextOfLatestToast());
		// The error action is named after this station's class, and the STATUS extra selects the
		// message the toast shows.
		h.app.sendBroadcast(new Intent("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.ERROR")
				.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
		StationHarness.idle(0);
		assertEquals("Could not expand the playlist", ShadowToast.getTextOfLatestToast());
	}
}
