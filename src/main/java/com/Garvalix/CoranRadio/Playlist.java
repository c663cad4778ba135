package com.Garvalix.CoranRadio;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A station's tracks with the current index, play order, repeat mode and player state. One
 * instance is shared by the screen, the audio service and the list adapter, so the service's
 * changes show in the rows. Shuffle never reorders the items; it changes only what next and
 * previous pick.
 */
public class Playlist {

	final String id;
	final String name;
	final String description;
	final String author;
	final String link;
	final String coverImage;
	final String owner;
	final PlaylistSource source;
	private final List<AudioItem> items;

	private volatile int currentIndex = -1;
	private volatile PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	private volatile RepeatMode repeatMode = RepeatMode.OFF;
	private volatile PlayerState playerState = PlayerState.Stopped;
	/** Play order under SHUFFLE: a permutation of the indexes. */
	private List<Integer> shuffleOrder;

	Playlist (final String id, final String name, final String description, final String author,
			final String link, final String coverImage, final String owner,
			final PlaylistSource source, final List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.author = author;
		this.link = link;
		this.coverImage = coverImage;
		this.owner = owner;
		this.source = source;
		this.items = Collections.unmodifiableList (new ArrayList<AudioItem> (items));
	}

	/**
	 * Whether the station's track types hold a playlist URL, which the playlist manager expands in
	 * the background (and saves for a day) instead of building the list on the spot.
	 */
	static boolean isExpandable (final Context ctx, final int trackTypesRes, final int trackFilesRes) {
		final String[] types = ctx.getResources ().getStringArray (trackTypesRes);
		final int count = ctx.getResources ().getStringArray (trackFilesRes).length;
		for (int i = 0; (i < types.length) && (i < count); i++) {
			if (AudioType.parse (types[i]).isExpandable ()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before the screens compare their playlist with the service's. A Playlist keeps no
	 * state to prepare, so it does nothing.
	 */
	static void checkState () {
	}

	String getId () {
		return id;
	}

	String getName () {
		return name;
	}

	/** The folder of the station's assets: the directory part of the id ("Radio124427"). */
	String getFolder () {
		final int slash = (id == null) ? -1 : id.lastIndexOf ('/');
		return (slash < 0) ? "" : id.substring (0, slash);
	}

	String getDescription () {
		return description;
	}

	String getAuthor () {
		return author;
	}

	String getLink () {
		return link;
	}

	String getCoverImage () {
		return coverImage;
	}

	PlaylistSource getSource () {
		return source;
	}

	List<AudioItem> getTracks () {
		return items;
	}

	int size () {
		return items.size ();
	}

	boolean isValidIndex (final int index) {
		return (index >= 0) && (index < items.size ());
	}

	/** Null for an index out of range. */
	AudioItem getItem (final int index) {
		return isValidIndex (index) ? items.get (index) : null;
	}

	String getItemUri (final int index) {
		final AudioItem item = getItem (index);
		return (item == null) ? null : item.getUri ();
	}

	int indexOf (final AudioItem item) {
		return (item == null) ? -1 : items.indexOf (item);
	}

	int indexOfUri (final String uri) {
		for (int i = 0; (uri != null) && (i < items.size ()); i++) {
			if (uri.equals (items.get (i).getUri ())) {
				return i;
			}
		}
		return -1;
	}

	int getCurrentIndex () {
		return currentIndex;
	}

	/** Takes -1 (none) or a valid index; ignores anything else. */
	void setCurrentIndex (final int index) {
		if ((index == -1) || isValidIndex (index)) {
			currentIndex = index;
		}
	}

	AudioItem getCurrentItem () {
		return getItem (currentIndex);
	}

	boolean isCurrentIndex (final int index) {
		return (index != -1) && (index == currentIndex);
	}

	PlaylistMode getPlaylistMode () {
		return playlistMode;
	}

	synchronized void setPlaylistMode (final PlaylistMode playlistMode) {
		this.playlistMode = (playlistMode == null) ? PlaylistMode.SEQUENTIAL : playlistMode;
		shuffleOrder = null;
	}

	RepeatMode getRepeatMode () {
		return repeatMode;
	}

	void setRepeatMode (final RepeatMode repeatMode) {
		this.repeatMode = (repeatMode == null) ? RepeatMode.OFF : repeatMode;
	}

	PlayerState getPlayerState () {
		return playerState;
	}

	void setPlayerState (final PlayerState playerState) {
		this.playerState = (playerState == null) ? PlayerState.Stopped : playerState;
	}

	/** The very same instance. */
	boolean matches (final Object other) {
		return this == other;
	}

	/** The same station playlist (same id), even when the tracks differ; false for null. */
	boolean isSamePlaylist (final Playlist other) {
		return (other != null) && (id != null) && id.equals (other.id);
	}

	/**
	 * Moves to the next track in play order. ALL_TRACKS wraps at the end, OFF stays on the last
	 * track; ONE_TRACK keeps the track on an AUTOMATIC advance only. Returns whether there is a
	 * track to play next.
	 */
	synchronized boolean moveToNext (final AdvanceReason reason) {
		if (items.isEmpty ()) {
			return false;
		}
		if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) &&
				isValidIndex (currentIndex)) {
			return true;
		}
		return step (1);
	}

	/** Moves to the previous track in play order; at the start only ALL_TRACKS wraps. */
	synchronized boolean moveToPrevious () {
		return !items.isEmpty () && step (-1);
	}

	private boolean step (final int delta) {
		final List<Integer> order = playOrder ();
		final int n = order.size ();
		final int pos = order.indexOf (currentIndex);
		int next = (pos < 0) ? ((delta > 0) ? 0 : n - 1) : pos + delta;
		if ((next < 0) || (next >= n)) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = (next + n) % n;
		}
		currentIndex = order.get (next);
		return true;
	}

	private List<Integer> playOrder () {
		if ((shuffleOrder != null) && (shuffleOrder.size () == items.size ())) {
			return shuffleOrder;
		}
		final List<Integer> order = new ArrayList<Integer> ();
		for (int i = 0; i < items.size (); i++) {
			order.add (i);
		}
		if (playlistMode == PlaylistMode.SHUFFLE) {
			Collections.shuffle (order);
			shuffleOrder = order;
		}
		return order;
	}
}
