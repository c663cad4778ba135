/*
 * Runs AudioService against Robolectric's ShadowMediaPlayer. setUp builds the service, gives it a
 * three-track playlist in which only tracks with registered media info can load, and records each
 * broadcast of five actions in events. Each event is the text after the action's last dot, plus
 * the first extra that is present. send issues a command through onStartCommand and runs due
 * looper tasks; idle advances the clock so one-second tracks finish. The tests check states,
 * broadcast order, the foreground notification, the end of the list and a failed load.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * The %d is filled with the track index 0, 1 or 2.
	 */
	static final String URL = "http://localhost:8780/124427/programme%d.mp3";
	final List<String> events = new ArrayList<String>();
	AudioService service;
	Playlist playlist;

	/** Three 1 s tracks (the third fails to load unless given media info) in a bound service. */
	static Playlist start(AudioService service, int tracks) {
		String[] urls = new String[3];
		for(int i = 0; i < 3; i++) {
			urls[i] = String.format(URL, i);
			if(i < tracks) {
				// MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay; indexes
				// at or above tracks get no info, so start(service, 2) leaves T2 unplayable.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
			}
		}
		Playlist playlist = new PlaylistBuilder("Radio124427/test", "Test")
				.addTracks(urls, new String[] {"T0", "T1", "T2"}, null, null).build();
		service.setPlaylist(playlist);
		service.refresh();
		return playlist;
	}

	static void send(AudioService service, String action, int index) {
		service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
		// idle(0) runs only tasks due now without advancing the clock.
		idle(0);
	}

	static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Before
	public void setUp() {
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = start(service, 2);
		IntentFilter filter = new IntentFilter();
		for(String a : new String[] {AudioService.STATE_CHANGED, AudioService.POSITION_CHANGED,
				AudioService.NOW_PLAYING_TEXT_CHANGED, AudioService.TRACK_CHANGED, AudioService.ERROR}) {
			filter.addAction(a);
		}
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				String extra = i.getStringExtra(AudioService.EXTRA_STATE);
				extra = (extra != null) ? extra : i.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
				extra = (extra != null) ? extra : i.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
				// For example, action "....STATE_CHANGED" with state "Playing" is recorded as
				// "STATE_CHANGED Playing"; actions without any of the three extras keep just the
				// short name.
				events.add(i.getAction().replaceAll(".*\\.", "") + (extra == null ? "" : " " + extra));
			}
		}, filter);
	}

	void completeWith(RepeatMode mode, int index, PlayerState state, int expected) {
		service.setRepeatMode(mode);
		send(service, service.getPlayAction(), index);
		// Advancing by the track length of 1000 ms lets the track complete and the service react
		// to it.
		idle(1000);
		assertEquals(state, service.getState());
		assertEquals(expected, playlist.getCurrentIndex());
		// A started next track adds a second Preparing broadcast; stopping at the end leaves only
		// the first.
		assertEquals(state == PlayerState.Playing ? 2 : 1, Collections.frequency(events, "STATE_CHANGED Preparing"));
	}

	@Test
	public void playReachesPlayingWithBroadcastsInOrder() {
		send(service, service.getPlayAction(), 0);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED T0", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing", "POSITION_CHANGED"), events);
		assertEquals(PlayerState.Playing, playlist.getPlayerState());
		assertEquals("T0 (playing)", shadowOf(shadowOf(service).getLastForegroundNotification())
				.getContentText().toString());
	}

	@Test
	public void pauseAndResume() {
		send(service, service.getPlayAction(), 0);
		// Index -1 is passed for commands that do not name a track.
		send(service, service.getPauseAction(), -1);
		assertEquals(PlayerState.Paused, service.getState());
		send(service, service.getPlayAction(), 0);
		assertEquals(PlayerState.Playing, service.getState());
		// The resume's Playing broadcast is followed by exactly one more event.
		assertEquals("STATE_CHANGED Playing", events.get(events.size() - 2));
	}

	@Test
	public void stop() {
		send(service, service.getPlayAction(), 0);
		send(service, service.getStopAction(), -1);
		assertEquals(PlayerState.Stopped, service.getState());
		// After stop the position reads -1 and the foreground notification is gone.
		assertEquals(-1, service.getPosition());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void completionPlaysNextInSequence() {
		completeWith(RepeatMode.OFF, 0, PlayerState.Playing, 1);
	}

	@Test
	public void completionAtEndOfListStops() {
		// Rebuilds the playlist with media info for all three tracks, so track 2 loads and can
		// complete.
		playlist = start(service, 3);
		completeWith(RepeatMode.OFF, 2, PlayerState.Stopped, 2);
	}

	@Test
	public void failingDataSourceGivesErrorAndStopped() {
		// setUp's playlist has no media info for T2, so preparing it fails.
		send(service, service.getPlayAction(), 2);
		assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED T2", "STATE_CHANGED Preparing",
				"STATE_CHANGED Stopped", "ERROR Unable to play T2"), events);
	}
}
