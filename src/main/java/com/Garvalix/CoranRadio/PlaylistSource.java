package com.Garvalix.CoranRadio;

/**
 * Where a playlist came from. The stations build theirs from their resource arrays.
 */
public enum PlaylistSource {
	AUTOMATIC
}
