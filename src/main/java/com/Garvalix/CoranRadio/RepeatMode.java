/*
 * Three repeat choices: none, repeating one track, or repeating all tracks.
 */
package com.Garvalix.CoranRadio;

public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
