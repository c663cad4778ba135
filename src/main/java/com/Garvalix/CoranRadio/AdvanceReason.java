package com.Garvalix.CoranRadio;

/**
 * Why the playlist moves on: a user's next (MANUAL) or the end of a track (AUTOMATIC). Only an
 * automatic advance repeats a track under RepeatMode.ONE_TRACK.
 */
public enum AdvanceReason {
	MANUAL, AUTOMATIC
}
