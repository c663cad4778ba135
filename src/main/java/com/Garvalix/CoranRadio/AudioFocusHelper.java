package com.Garvalix.CoranRadio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up the audio focus for an AudioService. Losing the focus pauses playback
 * (an automatic pause); getting it back resumes what that pause stopped.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/** Requests the focus for the given audio stream type; true when granted. */
	boolean requestFocus(int streamType) {
		return audioManager != null && audioManager.requestAudioFocus(this, streamType,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonFocus() {
		if(audioManager != null) {
			audioManager.abandonAudioFocus(this);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if(focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			service.focusState = FocusState.Focused;
			service.playIfPaused(null);
		}
		else if(focusChange < 0) {
			service.focusState = FocusState.NoFocus;
			service.pauseIfPlaying();
		}
	}
}
