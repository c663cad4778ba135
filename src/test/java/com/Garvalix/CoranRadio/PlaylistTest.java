/*
 * Exercises Playlist navigation on four REMOTE_FILE items u0..u3, with the repeat mode and
 * starting index set by the helper. Repeat OFF stops at the last track, ALL_TRACKS wraps in both
 * directions, and ONE_TRACK holds the track unless the advance is MANUAL. Shuffle visits each
 * index once and keeps indexes pointing at the original items. Previous at index 0 stays put.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(final RepeatMode repeat, final int current) {
		final List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			items.add(new AudioItem("u" + i, "t" + i, "", AudioType.REMOTE_FILE, null, null, null));
		}
		final Playlist p = new Playlist("Radio1/p", "P", null, null, null, null, null, PlaylistSource.AUTOMATIC, items);
		p.setRepeatMode(repeat);
		p.setCurrentIndex(current);
		return p;
	}

	@Test
	public void repeatOffStopsAtTheEnd() {
		final Playlist p = playlist(RepeatMode.OFF, 2);
		p.moveToNext(AdvanceReason.MANUAL);
		assertEquals(3, p.getCurrentIndex());
		// At index 3 of 4 with repeat OFF, an automatic advance returns false and leaves the index
		// unchanged.
		assertFalse(p.moveToNext(AdvanceReason.AUTOMATIC));
		assertEquals(3, p.getCurrentIndex());
	}

	@Test
	public void repeatAllWraps() {
		final Playlist p = playlist(RepeatMode.ALL_TRACKS, 3);
		p.moveToNext(AdvanceReason.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.moveToPrevious();
		assertEquals(3, p.getCurrentIndex());
	}

	@Test
	public void repeatOneKeepsTheTrackUnlessManual() {
		final Playlist p = playlist(RepeatMode.ONE_TRACK, 1);
		p.moveToNext(AdvanceReason.AUTOMATIC);
		assertEquals(1, p.getCurrentIndex());
		p.moveToNext(AdvanceReason.MANUAL);
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEachTrackOnceAndKeepsIndexes() {
		// Starting at -1 makes the first moveToNext choose the first track; under OFF the loop
		// ends when moveToNext returns false.
		final Playlist p = playlist(RepeatMode.OFF, -1);
		p.setPlaylistMode(PlaylistMode.SHUFFLE);
		final HashSet<Integer> seen = new HashSet<>();
		while (p.moveToNext(AdvanceReason.MANUAL)) {
			seen.add(p.getCurrentIndex());
			// The URI "u" + index proves the current index refers to the original positions, not
			// the shuffled order.
			assertEquals("u" + p.getCurrentIndex(), p.getCurrentItem().getUri());
		}
		assertEquals(4, seen.size());
	}

	@Test
	public void previousAtTheStartStays() {
		final Playlist p = playlist(RepeatMode.OFF, 0);
		assertFalse(p.moveToPrevious());
		assertEquals(0, p.getCurrentIndex());
	}
}
