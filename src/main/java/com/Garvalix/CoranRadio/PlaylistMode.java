package com.Garvalix.CoranRadio;

/**
 * Order of play. SHUFFLE changes only what next and previous pick, never the item indexes.
 */
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
