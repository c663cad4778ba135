/*
 * Round-trips playlist data. One test saves a Playlist as JSON through PlaylistFile, loads it back
 * and compares every header field, the modes, the player state, the current index and both items,
 * including AudioItem.empty(). The other writes an AudioItem to a Parcel and reads it back. fields
 * flattens an item's seven accessors into one string, so a single assertEquals compares them all.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {
	static final AudioItem ITEM = new AudioItem("u.mp3", "T", "D", AudioType.ASSET, "Al", "Ar", "1999");

	@Test
	public void jsonRoundTripKeepsEveryField() throws Exception {
		final Context ctx = RuntimeEnvironment.getApplication();
		final Playlist p = new Playlist("Radio1/p", "N", "De", "Au", "Li", "Co", "Ow",
				PlaylistSource.AUTOMATIC, Arrays.asList(ITEM, AudioItem.empty()));
		p.setPlaylistMode(PlaylistMode.SHUFFLE);
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		p.setPlayerState(PlayerState.Paused);
		p.setCurrentIndex(1);
		// The saved timestamp must fall between this moment and the check after loading.
		final long before = System.currentTimeMillis();
		new PlaylistFile(p).save(ctx, "p.json");
		final PlaylistFile file = new PlaylistFile();
		file.load(ctx, "p.json");
		assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
		final Playlist q = file.getPlaylist(ctx);
		assertEquals(Arrays.asList(p.id, p.name, p.description, p.author, p.link, p.coverImage, p.owner, p.source,
				p.getPlaylistMode(), p.getRepeatMode(), p.getPlayerState(), p.getCurrentIndex()),
				Arrays.asList(q.id, q.name, q.description, q.author, q.link, q.coverImage, q.owner, q.source,
				q.getPlaylistMode(), q.getRepeatMode(), q.getPlayerState(), q.getCurrentIndex()));
		assertEquals(fields(ITEM), fields(q.getItem(0)));
		assertEquals(fields(AudioItem.empty()), fields(q.getItem(1)));
	}

	@Test
	public void audioItemParcelRoundTrip() {
		final Parcel parcel = Parcel.obtain();
		ITEM.writeToParcel(parcel, 0);
		// Rewinds before reading, or createFromParcel would start past the written data.
		parcel.setDataPosition(0);
		assertEquals(fields(ITEM), fields(AudioItem.CREATOR.createFromParcel(parcel)));
	}

	static String fields(final AudioItem i) {
		return Arrays.asList(i.getUri(), i.getTitle(), i.getDescription(), i.getType(), i.getAlbum(),
				i.getArtist(), i.getYear()).toString();
	}
}
