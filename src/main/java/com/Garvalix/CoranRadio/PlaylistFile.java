package com.Garvalix.CoranRadio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One playlist as a JSON file in the app's files folder: a one-shot read or write task that
 * another thread may cancel by setting state to CANCELLED. A read sets timestamp, the time the
 * file was saved, which the playlist managers compare with their maximum age.
 */
public class PlaylistFile {

	volatile TaskState state = TaskState.PENDING;
	/** When the file was saved, in ms since the epoch (its last-modified time if unrecorded). */
	long timestamp;

	private JSONObject json;

	PlaylistFile () {
	}

	/** Takes a snapshot of the playlist, so it may change while this writes. */
	PlaylistFile (final Playlist playlist) {
		try {
			json = new JSONObject ()
					.put ("id", playlist.id).put ("name", playlist.name)
					.put ("description", playlist.description).put ("author", playlist.author)
					.put ("link", playlist.link).put ("coverImage", playlist.coverImage)
					.put ("owner", playlist.owner)
					.put ("source", playlist.source == null ? null : playlist.source.name ())
					.put ("playlistMode", playlist.getPlaylistMode ().name ())
					.put ("repeatMode", playlist.getRepeatMode ().name ())
					.put ("playerState", playlist.getPlayerState ().name ())
					.put ("currentIndex", playlist.getCurrentIndex ());
			final JSONArray items = new JSONArray ();
			for (final AudioItem item : playlist.getTracks ()) {
				items.put (new JSONObject ().put ("uri", item.getUri ()).put ("title", item.getTitle ())
						.put ("description", item.getDescription ())
						.put ("type", item.getType ().name ()).put ("album", item.getAlbum ())
						.put ("artist", item.getArtist ()).put ("year", item.getYear ()));
			}
			json.put ("items", items);
		} catch (final JSONException jx) {
			throw new IllegalStateException (jx);
		}
	}

	/**
	 * Reads the file of that name. Throws FileNotFoundException when there is none, and
	 * IOException when it cannot be read or is not a playlist.
	 */
	void load (final Context ctx, final String filename) throws IOException {
		if (!moveTo (TaskState.RUNNING)) {
			return;
		}
		final File file = new File (ctx.getFilesDir (), filename);
		try {
			if (!file.isFile ()) {
				throw new FileNotFoundException (file.getPath ());
			}
			final InputStream in = new FileInputStream (file);
			final byte[] data;
			try {
				data = new byte[(int) file.length ()];
				int n = 0;
				while ((n < data.length) && !isCancelled ()) {
					final int read = in.read (data, n, data.length - n);
					if (read < 0) {
						throw new IOException ("Truncated " + file);
					}
					n += read;
				}
			} finally {
				in.close ();
			}
			final JSONObject read = new JSONObject (new String (data, "UTF-8"));
			timestamp = read.optLong ("timestamp", file.lastModified ());
			json = read;
			moveTo (TaskState.DONE);
		} catch (final JSONException jx) {
			moveTo (TaskState.FAILED);
			throw new IOException ("Not a playlist: " + file, jx);
		} catch (final IOException iox) {
			moveTo (TaskState.FAILED);
			throw iox;
		}
	}

	/** The playlist that load read, or null. */
	Playlist getPlaylist (final Context ctx) {
		if ((json == null) || isCancelled ()) {
			return null;
		}
		final JSONArray items = json.optJSONArray ("items");
		final List<AudioItem> list = new ArrayList<AudioItem> ();
		for (int i = 0; (items != null) && (i < items.length ()); i++) {
			final JSONObject item = items.optJSONObject (i);
			list.add (new AudioItem (str (item, "uri"), str (item, "title"), str (item, "description"),
					AudioType.parse (str (item, "type")), str (item, "album"), str (item, "artist"),
					str (item, "year")));
		}
		final String source = str (json, "source");
		final Playlist playlist = new Playlist (str (json, "id"), str (json, "name"),
				str (json, "description"), str (json, "author"), str (json, "link"),
				str (json, "coverImage"), str (json, "owner"),
				(source == null) ? null : PlaylistSource.valueOf (source), list);
		playlist.setPlaylistMode (PlaylistMode.valueOf (json.optString ("playlistMode", "SEQUENTIAL")));
		playlist.setRepeatMode (RepeatMode.valueOf (json.optString ("repeatMode", "OFF")));
		playlist.setPlayerState (PlayerState.valueOf (json.optString ("playerState", "Stopped")));
		playlist.setCurrentIndex (json.optInt ("currentIndex", -1));
		return playlist;
	}

	private static String str (final JSONObject o, final String key) {
		return o.isNull (key) ? null : o.optString (key);
	}

	/**
	 * Writes the playlist under that name, stamped with the current time. The file is replaced
	 * whole or not at all; a cancelled write throws IOException.
	 */
	void save (final Context ctx, final String filename) throws IOException {
		if ((json == null) || !moveTo (TaskState.RUNNING)) {
			throw new IOException ("Nothing to save, or cancelled");
		}
		final File file = new File (ctx.getFilesDir (), filename);
		final File temp = new File (ctx.getFilesDir (), filename + ".tmp");
		try {
			timestamp = System.currentTimeMillis ();
			final byte[] data = json.put ("timestamp", timestamp).toString ().getBytes ("UTF-8");
			final OutputStream out = new FileOutputStream (temp);
			try {
				out.write (data);
			} finally {
				out.close ();
			}
			if (isCancelled () || !temp.renameTo (file)) {
				throw new IOException ("Not saved: " + file);
			}
			moveTo (TaskState.DONE);
		} catch (final JSONException jx) {
			moveTo (TaskState.FAILED);
			throw new IOException (jx);
		} catch (final IOException iox) {
			temp.delete ();
			moveTo (TaskState.FAILED);
			throw iox;
		}
	}

	boolean isPending () {
		return state == TaskState.PENDING;
	}

	boolean isRunning () {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled () {
		return state == TaskState.CANCELLED;
	}

	boolean hasFailed () {
		return state == TaskState.FAILED;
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
