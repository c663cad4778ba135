/*
 * UI tests of the Radio124427 station screen, run through StationHarness with the screen's
 * playlist manager. They cover the first and second launch, shown by the manager actions;
 * unbinding before the player connects; an unreachable playlist server; the refresh spinner;
 * player controls, with the blinking time while paused; a track that cannot play; shuffle and
 * repeat toasts and preferences; the track info dialog and recreation; share; settings and about;
 * and ringtone results. Context-menu picks are simulated with row, and URLs that cannot connect
 * use deadPort.
 */
package com.Garvalix.CoranRadio;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The station screen as the launcher starts it; needs the stand-in radio server on 8780. */
@RunWith(RobolectricTestRunner.class)
public class Radio124427Test {
	static final String LIVE = "Live stream - The station's live broadcast";
	static final String PROGRAMME = "Recorded programme - A recorded programme of the station";
	final StationHarness<Radio124427> h = new StationHarness<>(Radio124427.class, Radio124427_PlaylistManager.class);

	/** A context-menu pick on a row, as onCreateContextMenu adds it (group, item id = row). */
	static RoboMenuItem row(final int group, final int row) {
		// The item id is the row index; the tests use group 6 for track info and group 4 for
		// share.
		final RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return item;
	}

	static int deadPort() throws Exception {
		// Opens on a free port and closes it again, giving a port for URLs whose connections fail.
		final ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/** Closes the screen the way the system does when the user leaves it. */
	void close() {
		// Follows the system's order of pause, stop and destroy before running the harness.
		h.controller.pause().stop().destroy();
		h.run();
	}

	@Test
	public void firstOpenExpandsAndPlaysTrackZeroSecondOpenLoadsTheSavedPlaylist() {
		assertEquals(Radio124427.class.getName(),
				h.app.getPackageManager().getLaunchIntentForPackage(h.app.getPackageName()).getComponent().getClassName());
		h.open();
		assertEquals("Radio 124427", h.title());
		assertEquals(Arrays.asList("\u25B6 " + LIVE, PROGRAMME), h.rows());
		assertEquals("Live stream", h.nowPlaying());
		assertEquals("http://localhost:8780/124427/stream", h.audio.getCurrentItem().getUri());
		assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions);
		close();
		h.open();
		// Closing saved the list (SAVE). The second open loads the saved file and saves again,
		// with no new EXPAND.
		assertEquals(Arrays.asList("LOAD", "EXPAND", "SAVE", "LOAD", "SAVE"), h.managerActions);
		assertEquals(Arrays.asList("\u25B6 " + LIVE, PROGRAMME), h.rows());
		assertEquals(PlayerState.Playing, h.audio.getState());
		assertEquals("Live stream", h.nowPlaying());
	}

	@Test
	public void leavingBeforeThePlayerConnectsUnbindsIt() {
		final Radio124427 screen = Robolectric.buildActivity(Radio124427.class).create().get();
		// Counts bindings before start, so start followed by stop must leave the count unchanged.
		final int bound = shadowOf(h.app).getBoundServiceConnections().size();
		screen.onStart();
		screen.onStop();
		assertEquals(bound, shadowOf(h.app).getBoundServiceConnections().size());
	}

	@Test
	public void serverDownSaysItCouldNotExpand() throws Exception {
		// Points the live entry at a .pls on a closed port, so expansion fails; the finally block
		// restores it for other tests.
		Radio124427PlaylistManagerTest.liveUrl = "http://localhost:" + deadPort() + "/124427/live.pls";
		try {
			final StationHarness<Radio124427> down =
					new StationHarness<>(Radio124427.class, Radio124427PlaylistManagerTest.Manager.class);
			down.open();
			assertEquals("Could not expand the playlist", ShadowToast.getTextOfLatestToast());
			assertTrue(down.rows().isEmpty());
		} finally {
			Radio124427PlaylistManagerTest.liveUrl = null;
		}
	}

	@Test
	public void refreshShowsTheSpinnerWhileItExpandsAgain() throws Exception {
		h.open();
		// Reads the private refreshMenuItem; its action view is the spinner while expansion runs
		// and is cleared when it ends.
		final Field refresh = Radio124427.class.getDeclaredField("refreshMenuItem");
		refresh.setAccessible(true);
		h.get().getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, R.id.refresh, 0);
		assertNotNull(((MenuItem) refresh.get(h.get())).getActionView());
		h.run();
		assertNull(((MenuItem) refresh.get(h.get())).getActionView());
		assertEquals("EXPAND", h.managerActions.get(h.managerActions.size() - 1));
		assertEquals(2, h.rows().size());
	}

	@Test
	public void playPauseStopNextPreviousWithTimeAndButtons() {
		final Radio124427 a = h.open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
		StationHarness.idle(2100);
		// 2100 ms of playing shows as "0:02".
		assertEquals("0:02", h.time());
		h.click(R.id.pause);
		assertEquals(PlayerState.Paused, h.audio.getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		StationHarness.idle(600);
		// 600 ms into the pause, the blinking time view is INVISIBLE.
		assertEquals("the time blinks while paused", View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
		h.click(R.id.play);
		StationHarness.idle(1600);
		assertEquals(PlayerState.Playing, h.audio.getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
		h.click(R.id.next);
		assertEquals("Recorded programme", h.nowPlaying());
		assertEquals(Arrays.asList(LIVE, "\u25B6 " + PROGRAMME), h.rows());
		h.click(R.id.prev);
		assertEquals("Live stream", h.nowPlaying());
		h.click(R.id.stop);
		assertEquals(PlayerState.Stopped, h.audio.getState());
		// Stop clears the now-playing text and resets the time to "0:00".
		assertEquals("", h.nowPlaying());
		assertEquals("0:00", h.time());
		// An item click on position 1 plays the second row.
		a.getListView().performItemClick(null, 1, 1);
		h.run();
		assertEquals("Recorded programme", h.nowPlaying());
		assertTrue(h.menu(R.id.goto_current_track));
		// goto_current_track selects the playing row without showing a toast.
		assertEquals(1, a.getListView().getSelectedItemPosition());
		assertNull(ShadowToast.getTextOfLatestToast());
		h.menu(R.id.stop);
		assertEquals(PlayerState.Stopped, h.audio.getState());
	}

	@Test
	public void aTrackThatCannotBePlayedLeavesItsMessage() {
		final Radio124427 a = h.open();
		// A provider that returns null gives no source media info, so playing the clicked row
		// fails.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		a.getListView().performItemClick(null, 1, 1);
		h.run();
		assertEquals(PlayerState.Stopped, h.audio.getState());
		assertEquals("Unable to play Recorded programme", h.nowPlaying());
	}

	@Test
	public void shuffleAndRepeatToastSaveAndApply() {
		final Radio124427 a = h.open();
		// The screen's shuffle and repeat choices are stored in this preferences file under
		// PLAYLIST_MODE and REPEAT_MODE.
		final SharedPreferences prefs = a.getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0);
		h.click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(PlaylistMode.SHUFFLE, h.audio.getPlaylistMode());
		h.click(R.id.indicator_shuffle_box);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(PlaylistMode.SEQUENTIAL, a.playlist.getPlaylistMode());
		h.menu(R.id.shuffle_mode_on);
		assertEquals(PlaylistMode.SHUFFLE, h.audio.getPlaylistMode());
		// From the opened state, the repeat box cycles current track, all tracks, then off,
		// showing a toast each time.
		h.click(R.id.indicator_repeat_box);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		h.click(R.id.indicator_repeat_box);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		h.click(R.id.indicator_repeat_box);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// The menu choice reaches the player's playlist and is stored as ONE_TRACK.
		h.menu(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, h.audio.getPlaylist().getRepeatMode());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
	}

	/**
	 * Robolectric's showDialog keeps no managed dialogs, so after recreation the test shows dialog
	 * 2 again as Android's managed-dialog restore would; the screen restores what it shows.
	 */
	@Test
	public void liveTrackInfoShowsTheServerStatusAndSurvivesRecreation() throws Exception {
		final Radio124427 a = h.open();
		a.onContextItemSelected(row(6, 0));
		// Waits up to 20 seconds for the background fetch; idle(0) then runs the callback it
		// posted to the main thread.
		a.infoTask.get(20, TimeUnit.SECONDS);
		StationHarness.idle(0);
		final Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		final String title = StationHarness.text(info.findViewById(R.id.title_text));
		// The title view joins the track title and the description with a blank line.
		assertEquals("Live stream\n\nStation 124427 live", title);
		assertTrue(StationHarness.text(info.findViewById(R.id.shoutcast_text)).startsWith("Online\nListeners: "));
		h.controller.recreate();
		h.run();
		final Radio124427 b = h.get();
		// The recreated screen keeps showingTrackInfo, so showing dialog 2 again must rebuild the
		// same text.
		assertTrue(b.showingTrackInfo);
		assertEquals("Live stream", h.nowPlaying());
		b.showDialog(2);
		assertEquals(title, StationHarness.text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
	}

	@Test
	public void trackInfoWithTheServerDownSaysItIsUnableToGetIt() throws Exception {
		h.open();
		close();
		final File saved = new File(h.app.getFilesDir(), "Radio124427_playlist.json");
		final String json = new String(Files.readAllBytes(saved.toPath()), UTF_8);
		// Rewrites the saved playlist's port to a closed one, so the reopened screen holds URLs
		// that cannot connect.
		Files.write(saved.toPath(), json.replace(":8780", ":" + deadPort()).getBytes(UTF_8));
		final Radio124427 a = h.open();
		a.onContextItemSelected(row(6, 0));
		a.infoTask.get(20, TimeUnit.SECONDS);
		StationHarness.idle(0);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// With the fetch failed, the error toast is shown and showingTrackInfo stays false.
		assertTrue(!a.showingTrackInfo);
	}

	@Test
	public void shareSendsListeningTo() {
		final Radio124427 a = h.open();
		a.onContextItemSelected(row(4, 1));
		final Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is "Listening to", then the row's title and its URI.
		assertEquals("Listening to Recorded programme http://localhost:8780/124427/programme.mp3",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void settingsAndAboutFromTheSharedMenu() {
		final Radio124427 a = h.open();
		assertTrue(h.menu(R.id.settings));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(h.menu(R.id.about));
		assertEquals("Version 1.0", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void setAsRingtoneResultIsToasted() {
		// Registers a provider for the "media" authority, so the ringtone service's MediaStore
		// calls have something to reach.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
		final Radio124427 a = h.open();
		for (int row = 0; row < 2; row++) {
			// Extras use SetRingtoneServiceTest.PREFIX names; row 0 is expected to fail and row 1
			// to succeed.
			a.startService(new Intent(a, SetRingtoneService.class)
					.putExtra(SetRingtoneServiceTest.PREFIX + "AUDIO_ITEM", a.playlist.getItem(row))
					.putExtra(SetRingtoneServiceTest.PREFIX + "AUDIO_FOLDER", a.playlist.getFolder())
					.putExtra(SetRingtoneServiceTest.PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
			h.run();
			assertEquals(row == 0 ? "Unable to set the track" : "The track is set", ShadowToast.getTextOfLatestToast());
		}
	}
}
