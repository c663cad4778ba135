package com.Garvalix.CoranRadio;

/**
 * Whether the audio service holds the audio focus.
 */
enum FocusState {
	NoFocus, Focused
}
