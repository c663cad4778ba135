package com.Garvalix.CoranRadio;

/**
 * The default play mode of the settings screen (preference DEFAULT_PLAY_MODE, by name).
 */
public enum PlayerType {
	STREAM
}
