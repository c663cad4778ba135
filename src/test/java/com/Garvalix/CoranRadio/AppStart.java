package com.Garvalix.CoranRadio;

import android.app.Application;
import android.app.IntentService;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (start-app.sh runs it; the normal test run skips it): opens the
 * manifest's first launcher entry as the launcher does, lets it load and play for a few seconds
 * and prints what the screen shows. Needs the stand-in radio server on 8780.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	static <A extends SherlockListActivity> StationHarness<A> harness(final Class<A> screen) throws Exception {
		return new StationHarness<A>(screen,
				Class.forName(screen.getName() + "_PlaylistManager").asSubclass(IntentService.class));
	}

	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final String first = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				.getComponent().getClassName();
		final StationHarness<?> h = harness(Class.forName(first).asSubclass(SherlockListActivity.class));
		h.open();
		StationHarness.idle(3100);
		final StringBuilder out = new StringBuilder("\n" + h.title() + "\n");
		for (final String row : h.rows()) {
			out.append("  ").append(row.startsWith("\u25B6") ? row : "  " + row).append('\n');
		}
		out.append("Now playing: ").append(h.nowPlaying()).append("  ").append(h.time())
				.append("  (").append(h.audio.getState()).append(")\n");
		System.out.println(out);
	}
}
