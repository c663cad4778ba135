package com.Garvalix.CoranRadio;

/**
 * What a player can do besides play, pause and stop. A live stream cannot seek.
 */
enum PlayerCapability {
	SEEK_TO
}
