/*
 * Tests SoundboardService with a two-track playlist from AudioServiceTest.start and track zero
 * already playing after setUp. One test checks that play on a playing sound restarts it from zero,
 * the other that next and previous move between the two tracks.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	SoundboardService service;
	Playlist playlist;

	@Before
	public void setUp() {
		service = Robolectric.buildService(SoundboardService.class).create().get();
		playlist = AudioServiceTest.start(service, 2);
		AudioServiceTest.send(service, service.getPlayAction(), 0);
	}

	@Test
	public void playRestartsAPlayingSoundFromZero() {
		// After 600 ms of main-looper time the position is at least 500; a second play drops it
		// under 100, which only a restart explains.
		AudioServiceTest.idle(600);
		assertTrue(service.getPosition() >= 500);
		AudioServiceTest.send(service, service.getPlayAction(), 0);
		assertTrue(service.getPosition() < 100);
		assertEquals(PlayerState.Playing, service.getState());
	}

	@Test
	public void skipAndRewindMoveBetweenTracks() {
		AudioServiceTest.send(service, service.getNextAction(), -1);
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		AudioServiceTest.send(service, service.getPreviousAction(), -1);
		assertEquals(playlist.getItem(0), service.getCurrentItem());
	}
}
