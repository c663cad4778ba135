package com.Garvalix.CoranRadio;

/**
 * Receives a live stream's server status on the UI thread. The status is StreamStatus.empty()
 * when the server could not be read.
 */
interface MetadataCallback3 {

	void onMetadataResult(StreamStatus status);
}
