package com.Garvalix.CoranRadio;

/**
 * State of a PlaylistBuilder or PlaylistFile task. CANCELLED, once set, is never overwritten.
 */
public enum TaskState {
	PENDING, RUNNING, DONE, FAILED, CANCELLED
}
