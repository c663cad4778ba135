package com.Garvalix.CoranRadio;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by URI: an http(s) URL, or an absolute file path. The
 * listener gets null when the tags can't be read.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoListener listener;

	RemoteInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("/")) {
				retriever.setDataSource(uri);
			} else {
				retriever.setDataSource(uri, new HashMap<String, String>());
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing was left open that matters.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
