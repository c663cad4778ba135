package com.Garvalix.CoranRadio;

/**
 * Receives the tags of a file or asset on the UI thread; null when they could not be read.
 */
interface TrackInfoListener {

	void onTrackInfo(TrackInfo info);
}
