package com.Garvalix.CoranRadio;

/**
 * The player's state; its names go out in broadcasts and preferences, so their case is fixed.
 */
public enum PlayerState {
	Stopped, Preparing, Playing, Paused
}
