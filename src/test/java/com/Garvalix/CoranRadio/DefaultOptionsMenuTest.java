package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Window;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DefaultOptionsMenuTest {

	/** A screen with only the shared menu, handled as the station screens handle it. */
	public static class Screen extends SherlockListActivity {
		@Override
		public boolean onCreateOptionsMenu(final Menu menu) {
			getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public boolean onOptionsItemSelected(final MenuItem item) {
			return ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}

		@Override
		protected Dialog onCreateDialog(final int id) {
			return (id == 0) ? DialogFactory.create(this) : super.onCreateDialog(id);
		}
	}

	private static Screen clickItem(final int id) {
		final Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertTrue(screen.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
		return screen;
	}

	@Test
	public void settingsStartsPodcastPreferences() {
		final Screen screen = clickItem(R.id.settings);
		assertEquals(PodcastPreferences.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutShowsDialogZero() {
		clickItem(R.id.about);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Version 1.0", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void preferencesShowTheDefaultPlayMode() {
		final PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals("Stream", prefs.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(prefs));
	}
}
