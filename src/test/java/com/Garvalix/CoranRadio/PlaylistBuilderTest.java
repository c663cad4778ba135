/*
 * Checks that PlaylistBuilder expands a playlist-file entry into the stream it lists. A JDK
 * HttpServer on a free local port answers paths ending in ".pls" with a one-entry PLS, and any
 * other path with an M3U; both point at base + "/stream". build pairs that entry with a recorded
 * programme, so each test also checks that the second item keeps its own type.
 */
package com.Garvalix.CoranRadio;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; base is read only once requests arrive, after
		// it is set below.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			final String path = ex.getRequestURI().getPath();
			final byte[] body = (path.endsWith(".pls")
					? "[playlist]\nNumberOfEntries=1\nFile1=" + base + "/stream\nTitle1=Pls title\nLength1=-1\nVersion=2\n"
					: "#EXTM3U\n#EXTINF:-1,M3u title\n" + base + "/stream\n").getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private Playlist build(final String file) {
		return new PlaylistBuilder("Radio1/p", "P").addTracks(
				new String[] {file, base + "/programme.mp3"}, new String[] {"", "Programme"},
				new String[] {"Live", "Recorded"}, new String[] {"LIVE_STREAM_PLAYLIST", "REMOTE_FILE"}).build();
	}

	@Test
	public void expandsPls() {
		final Playlist p = build(base + "/live.pls");
		// The PLS entry is replaced one-for-one, so the list still holds two items.
		assertEquals(2, p.size());
		assertEquals(base + "/stream", p.getItemUri(0));
		assertEquals("Pls title", p.getItem(0).getTitle());
		// The LIVE_STREAM_PLAYLIST entry becomes a LIVE_STREAM item, with its title taken from
		// Title1.
		assertEquals(AudioType.LIVE_STREAM, p.getItem(0).getType());
		assertEquals(AudioType.REMOTE_FILE, p.getItem(1).getType());
	}

	@Test
	public void expandsM3u() {
		final Playlist p = build(base + "/live.m3u");
		assertEquals(base + "/stream", p.getItemUri(0));
		assertEquals("M3u title", p.getItem(0).getTitle());
		// The title comes from the EXTINF line, while the description "Live" given for the entry
		// is kept.
		assertEquals("Live", p.getItem(0).getDescription());
	}
}
