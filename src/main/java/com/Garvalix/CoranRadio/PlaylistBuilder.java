package com.Garvalix.CoranRadio;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a Playlist from the four parallel station arrays (files, titles, descriptions, types).
 * It is also a task that another thread may cancel: build() fetches each playlist-type URL
 * (.pls or .m3u) over HTTP and adds the entries it lists, so it must not run on the UI thread
 * when the tracks hold such a URL.
 */
public class PlaylistBuilder {

	private static final int TIMEOUT_MILLISECS = 10000;

	private volatile TaskState state = TaskState.PENDING;
	private volatile HttpURLConnection connection;

	private String id;
	private String name;
	private String description;
	private String author;
	private String link;
	private String coverImage;
	private String owner;
	private PlaylistSource source = PlaylistSource.AUTOMATIC;
	private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/** Rows of {file, title, description, type}, in array order. */
	private final List<String[]> tracks = new ArrayList<String[]> ();

	PlaylistBuilder (final Context ctx) {
	}

	PlaylistBuilder (final String id, final String name) {
		this.id = id;
		this.name = name;
	}

	/** The playlist's id, also its name unless one was given. */
	PlaylistBuilder setName (final String id) {
		this.id = id;
		if (name == null) {
			name = id;
		}
		return this;
	}

	PlaylistBuilder setDescription (final String description) {
		this.description = description;
		return this;
	}

	PlaylistBuilder setAuthor (final String author) {
		this.author = author;
		return this;
	}

	PlaylistBuilder link (final String link) {
		this.link = link;
		return this;
	}

	PlaylistBuilder setCoverImage (final String coverImage) {
		this.coverImage = coverImage;
		return this;
	}

	PlaylistBuilder setOwner (final String owner) {
		this.owner = owner;
		return this;
	}

	PlaylistBuilder setSource (final PlaylistSource source) {
		this.source = source;
		return this;
	}

	PlaylistBuilder setPlaylistMode (final PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		return this;
	}

	PlaylistBuilder setRepeatMode (final RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	/** Adds the tracks of the four string-array resources. */
	PlaylistBuilder setTracks (final Context ctx, final int filesRes, final int titlesRes,
			final int descriptionsRes, final int typesRes) {
		final Resources r = ctx.getResources ();
		return addTracks (r.getStringArray (filesRes), r.getStringArray (titlesRes),
				r.getStringArray (descriptionsRes), r.getStringArray (typesRes));
	}

	/** Adds one track per file; a missing title, description or type counts as empty. */
	PlaylistBuilder addTracks (final String[] files, final String[] titles,
			final String[] descriptions, final String[] types) {
		for (int i = 0; i < files.length; i++) {
			tracks.add (new String[] {files[i], at (titles, i), at (descriptions, i), at (types, i)});
		}
		return this;
	}

	private static String at (final String[] values, final int i) {
		return ((values != null) && (i < values.length) && (values[i] != null)) ? values[i] : "";
	}

	/**
	 * Returns the playlist, or null when a playlist URL could not be fetched or the task was
	 * cancelled. With no tracks it gives an empty playlist.
	 */
	Playlist build () {
		if (!moveTo (TaskState.RUNNING)) {
			return null;
		}
		final List<AudioItem> items = new ArrayList<AudioItem> ();
		try {
			for (final String[] track : tracks) {
				final AudioType type = AudioType.parse (track[3]);
				if (type.isExpandable ()) {
					for (final String[] entry : fetchEntries (track[0])) {
						items.add (new AudioItem (entry[0], track[1].isEmpty () ? entry[1] : track[1],
								track[2], type.entryType, null, null, null));
					}
				} else {
					items.add (new AudioItem (track[0], track[1], track[2], type, null, null, null));
				}
				if (isCancelled ()) {
					return null;
				}
			}
		} catch (final IOException iox) {
			moveTo (TaskState.FAILED);
			return null;
		}
		final Playlist playlist = new Playlist (id, (name == null) ? id : name, description,
				author, link, coverImage, owner, source, items);
		playlist.setPlaylistMode (playlistMode);
		playlist.setRepeatMode (repeatMode);
		return moveTo (TaskState.DONE) ? playlist : null;
	}

	/**
	 * The {url, title} entries of a .pls or .m3u playlist (a .pls entry adds its number, which
	 * pairs FileN with TitleN); relative URLs are resolved against it.
	 */
	private List<String[]> fetchEntries (final String playlistUrl) throws IOException {
		final URL base = new URL (playlistUrl);
		final List<String[]> entries = new ArrayList<String[]> ();
		final Map<String, String> plsTitles = new HashMap<String, String> ();
		connection = (HttpURLConnection) base.openConnection ();
		try {
			connection.setConnectTimeout (TIMEOUT_MILLISECS);
			connection.setReadTimeout (TIMEOUT_MILLISECS);
			if (connection.getResponseCode () != HttpURLConnection.HTTP_OK) {
				throw new IOException ("HTTP " + connection.getResponseCode () + " for " + playlistUrl);
			}
			final BufferedReader in = new BufferedReader (
					new InputStreamReader (connection.getInputStream (), "UTF-8"));
			String m3uTitle = "";
			String line;
			while (((line = in.readLine ()) != null) && !isCancelled ()) {
				line = line.trim ();
				final int eq = line.indexOf ('=');
				if (line.matches ("(?i)File\\d+=.*")) {
					entries.add (new String[] {new URL (base, line.substring (eq + 1)).toString (), "",
							line.substring (4, eq)});
				} else if (line.matches ("(?i)Title\\d+=.*")) {
					plsTitles.put (line.substring (5, eq), line.substring (eq + 1));
				} else if (line.startsWith ("#EXTINF:")) {
					m3uTitle = line.substring (line.indexOf (',') + 1);
				} else if (!line.isEmpty () && !line.startsWith ("#") && !line.startsWith ("[") &&
						(eq < 0 || line.contains ("://"))) {
					entries.add (new String[] {new URL (base, line).toString (), m3uTitle});
					m3uTitle = "";
				}
			}
			in.close ();
		} finally {
			connection.disconnect ();
			connection = null;
		}
		for (final String[] entry : entries) {
			if ((entry.length > 2) && plsTitles.containsKey (entry[2])) {
				entry[1] = plsTitles.get (entry[2]);
			}
		}
		if (entries.isEmpty () && !isCancelled ()) {
			throw new IOException ("No entries in " + playlistUrl);
		}
		return entries;
	}

	/** Stops the task from any thread; a fetch in progress is broken off. */
	void cancel () {
		synchronized (this) {
			state = TaskState.CANCELLED;
		}
		final HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect ();
		}
	}

	boolean isCancelled () {
		return state == TaskState.CANCELLED;
	}

	boolean isPending () {
		return state == TaskState.PENDING;
	}

	boolean isRunning () {
		return state == TaskState.RUNNING;
	}

	/** Moves to the given state unless cancelled, which no later state overwrites. */
	private synchronized boolean moveTo (final TaskState next) {
		if (state == TaskState.CANCELLED) {
			return false;
		}
		state = next;
		return true;
	}
}
