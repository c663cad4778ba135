package com.Garvalix.CoranRadio;

/**
 * Track types, as written in the stations' RadioN_track_types arrays (by constant name).
 * A live stream is never cached and shows the server's status as its info; a remote file may be
 * cached and shows its tags; an asset is packaged under the playlist folder. A playlist type names
 * a .pls or .m3u URL that expands into items of the type it lists.
 */
public enum AudioType {
	LIVE_STREAM (null),
	REMOTE_FILE (null),
	ASSET (null),
	LIVE_STREAM_PLAYLIST (LIVE_STREAM);

	/** The type of the entries a playlist type expands into; null for a plain track type. */
	final AudioType entryType;

	AudioType (final AudioType entryType) {
		this.entryType = entryType;
	}

	boolean isLiveStream () {
		return (this == LIVE_STREAM) || (this == LIVE_STREAM_PLAYLIST);
	}

	boolean isExpandable () {
		return entryType != null;
	}

	/**
	 * An unknown or empty name gives REMOTE_FILE.
	 */
	static AudioType parse (final String name) {
		for (final AudioType type : values ()) {
			if (type.name ().equalsIgnoreCase (name == null ? "" : name.trim ())) {
				return type;
			}
		}
		return REMOTE_FILE;
	}
}
