package com.Garvalix.CoranRadio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A station screen run as the launcher starts it, under Robolectric, with the stand-in radio
 * server on port 8780. Services don't run by themselves there: AudioService and AudioCacheService
 * are created here and handed to every bind, and run() runs each service the app started (the
 * station's playlist manager, the player's commands, SetRingtoneService, the cache's commands)
 * until none is left. Every media URL plays (10 minutes long, prepared at once).
 */
public class StationHarness<A extends SherlockListActivity> {
	final Application app = RuntimeEnvironment.getApplication();
	final Class<A> screen;
	/** Runs the intents sent to any RadioN_PlaylistManager (a subclass may stand in for it). */
	final Class<? extends IntentService> manager;
	final AudioService audio;
	final AudioCacheService cache;
	/** The last part of each playlist-manager action run, in order (LOAD, EXPAND, SAVE). */
	final List<String> managerActions = new ArrayList<String>();
	ActivityController<A> controller;

	StationHarness(final Class<A> screen, final Class<? extends IntentService> manager) {
		this.screen = screen;
		this.manager = manager;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(null));
	}

	/** Opens the screen with the launcher's intent and runs what it starts. */
	A open() {
		final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		controller = Robolectric.buildActivity(screen, launch).setup();
		run();
		return get();
	}

	A get() {
		return controller.get();
	}

	void run() {
		idle(0);
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle(0)) {
			final String name = i.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audio.onStartCommand(i, 0, 1);
			} else if (name.endsWith("_PlaylistManager")) {
				managerActions.add(i.getAction().replaceAll(".*\\.", ""));
				Robolectric.buildIntentService(manager, i).create().handleIntent();
			} else if (name.equals(SetRingtoneService.class.getName())) {
				Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent();
			} else if (name.equals(AudioCacheService.class.getName()) && i.getAction() != null) {
				cache.onStartCommand(i, 0, 1);
			}
		}
	}

	static void idle(final long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Clicks a control of the screen and runs what it starts. */
	void click(final int id) {
		get().findViewById(id).performClick();
		run();
	}

	/** Picks an options-menu item (the station's or the shared one) and runs what it starts. */
	boolean menu(final int id) {
		final boolean handled = get().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		run();
		return handled;
	}

	String title() {
		return get().getSupportActionBar().getTitle().toString();
	}

	/** The now-playing line. */
	String nowPlaying() {
		return text(get().findViewById(R.id.track_title));
	}

	String time() {
		return text(get().findViewById(R.id.time_current));
	}

	/** Each row as it shows: state mark, title, description. */
	List<String> rows() {
		final List<String> rows = new ArrayList<String>();
		final ListAdapter adapter = get().getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			final View row = adapter.getView(i, null, get().getListView());
			rows.add((text(row.findViewById(R.id.row_state)) + " " + text(row.findViewById(R.id.row_title)) + " - "
					+ text(row.findViewById(R.id.row_description))).trim());
		}
		return rows;
	}

	static String text(final View view) {
		return ((TextView) view).getText().toString();
	}
}
