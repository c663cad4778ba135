/*
 * Opens the preferences screen with setup() and checks that DEFAULT_PLAY_MODE's summary reads
 * "Stream" and that getPlayerType returns STREAM.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

	@Test
	public void preferencesShowTheDefaultPlayMode() {
		final PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
		assertEquals("Stream", prefs.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());
		assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(prefs));
	}
}
