/*
 * Wraps one MediaPlayer for a single item. The constructor routes its prepared, completion and
 * error callbacks to the AudioService, and prepare sets the source and starts asynchronous
 * preparation. The service calls start after its onPrepared fires.
 */
package com.Garvalix.CoranRadio;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The audio service's player: one android.media.MediaPlayer for one item, prepared
 * asynchronously, reporting to the service. A live stream cannot seek.
 */
final class AudioPlayer {
	final MediaPlayer mediaPlayer = new MediaPlayer();
	private final boolean seekable;

	AudioPlayer(AudioService service, boolean seekable) {
		this.seekable = seekable;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(service);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	void prepare(String url) throws IOException {
		mediaPlayer.setDataSource(url);
		mediaPlayer.prepareAsync();
	}

	void prepare(AssetFileDescriptor fd) throws IOException {
		try {
			mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
		finally {
			// The descriptor is closed even if setDataSource throws, and MediaPlayer permits
			// closing it once setDataSource returns, before prepareAsync.
			fd.close();
		}
		mediaPlayer.prepareAsync();
	}

	boolean supports(PlayerCapability capability) {
		// SEEK_TO is the only capability that can be true, and only for an item that is not a live
		// stream.
		return capability == PlayerCapability.SEEK_TO && seekable;
	}

	void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	void release() {
		mediaPlayer.release();
	}
}
