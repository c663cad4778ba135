/*
 * Turns playback broadcasts from the audio service into updates on the activity's screen: the play
 * and pause buttons, the blinking time, the seek bar, the title and the track list. The receiver
 * reads the activity's package-private fields and calls its helpers directly. It ignores every
 * broadcast unless the activity's playlist is the one the service is playing.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio124478$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity this receiver reads and drives; the constructor sets it once.
	 */
	final Radio124478 radio;
	
	public Radio124478$AudioServiceReceiver(Radio124478 radio) {
		super();
		this.radio = radio;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	// Every action is skipped unless the service is playing the activity's own playlist, so
    	// broadcasts about another playlist never touch this screen.
    	if (radio.isPlayingPlaylist()) {
    		if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
    			String state2 = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
    			intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
    			// valueOf throws IllegalArgumentException if the name is not a PlayerState, and
    			// NullPointerException if the STATE extra is missing.
    			PlayerState state = PlayerState.valueOf(state2);
    			switch (state) {
    			// A new track is loading: the title comes from the service, the pause button
    			// shows, blinking stops, and the seek bar and time go back to 0:00.
    			case Preparing:
    				if (radio.audioService != null) {
    					radio.setTrackTitle(radio.audioService.getNowPlayingText());
    				}

    				radio.updatePlayPauseButtons(true);

    				radio.stopProgressTimer();
    				if (radio.seekBar != null) {
    					radio.seekBar.setProgress(0);
    				}
    				radio.setCurrentTimeText("0:00");
    				break;
    			// updateNowPlaying refreshes the time and buttons, the buttons are set again with
    			// true, and the blink that marks a pause stops.
    			case Playing: {
    				radio.updateNowPlaying();
    				radio.updatePlayPauseButtons(true);

    				radio.stopProgressTimer();

    				break;
    			}
    			// Play shows again and the time blinks until a later state stops it.
    			case Paused:
    				radio.updatePlayPauseButtons(false);

    				radio.startProgressTimer();
    				break;
    			// The progress timer is stopped too. The title is cleared unless it already
    			// shows the no_track placeholder.
    			case Stopped:
    				radio.resetSeekBar();
    				radio.updatePlayPauseButtons(false);

    				radio.stopProgressTimer();
    				if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
    					radio.setTrackTitle("");
    				}
    				break;
    			default:
    				break;
    			}
    			// Update the list of tracks.  The selected track should be changed, as well as
    			// the button icon for the selected button.
    			BaseAdapter listAdapter = (BaseAdapter)radio.getListAdapter();
    			// The adapter redraws its rows so the current track and its icon follow the new
    			// state.
    			if (listAdapter != null) {
    				listAdapter.notifyDataSetChanged();
    			}
    		} else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action)) {
    			if (radio.seekBar != null) {
    				// The position extra, 0 when missing, becomes both the seek bar progress and
    				// the formatted time text.
    				int seekPosition = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
    				radio.seekBar.setProgress(seekPosition);
    				radio.setCurrentTimeText(TimeFormat.format(seekPosition));
    			} else {
    				// With no seek bar, only the time text changes.
    				int seekPosition = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
    				radio.setCurrentTimeText(TimeFormat.format(seekPosition));
    			}
    		} else if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action)) {
    		} else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String text1 = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
    			// A missing or empty text shows the no_track placeholder.
    			if (text1 == null || text1.length() == 0) {
    				text1 = radio.getString(R.string.no_track);
    			} else {
    				// A non-empty text is blanked while the service is stopped and the title is
    				// not already the placeholder, as in the Stopped case.
    				if (radio.audioService != null && radio.audioService.getState() == PlayerState.Stopped && radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
    					text1 = "";
    				}
    			}
    			radio.setTrackTitle(text1);
			} else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
				// Only a present error message replaces the title; the buttons and timer stay as
				// they are.
				if (errorMessage != null) {
					radio.setTrackTitle(errorMessage);
				}
    		}
    	}
    }
}
