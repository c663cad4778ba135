/*
 * Updates the owning activity's playback views from the audio service's broadcasts, and only while
 * the service is playing the activity's own playlist. State changes switch the play and pause
 * buttons, reset the seek bar and time text, and stop or start the position ticker. Position
 * broadcasts move the seek bar and time label, and now-playing text and error broadcasts set the
 * track title. It reads and writes the activity's package-visible fields directly (seekBar,
 * timeText, positionTicker, statusText, audioService), so any of them may be null when a broadcast
 * arrives. The activity registers it in onStart and unregisters it in onStop.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * The activity can use this class to receive status-changed broadcasts from 
 * the audio service.
 */
public class Radio124494$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity whose views and fields this receiver updates; set once by the constructor.
	 */
	final Radio124494 activity;

	public Radio124494$AudioServiceReceiver(Radio124494 radioActivity) {
		this.activity = radioActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// The action may be null; the constant-first equals calls below then match nothing instead
		// of throwing.
		String action = intent.getAction();

		// Every action is ignored while the service is unbound, the activity has no playlist, or
		// the service holds a different playlist, so another list's state never appears here.
		if (this.activity.isPlayingPlaylist()) {
	    	if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action)) {
	    		// Nothing to update when the track changes.
	    	} else if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
	    		String stateName = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
	    		intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
	    		// The STATE extra must hold the exact name of a PlayerState constant; valueOf
	    		// throws on null or on any other string.
	    		PlayerState state = PlayerState.valueOf(stateName);

	    		switch (state) {

	    		// Passing true shows the pause button, and stopping the ticker after making the
	    		// time visible keeps the label showing while the seek bar and time restart at
	    		// 0:00.
	    		case Preparing:
	    			if (this.activity.audioService != null) {
	    	    		this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
	    	    	}
	    	    	this.activity.updatePlayPauseButtons(true);
	        		if (this.activity.positionTicker != null && this.activity.timeText != null) {
	        			this.activity.positionTicker.stop();
	        			this.activity.timeText.setVisibility(View.VISIBLE);
	        		}
    	    		if (this.activity.seekBar != null) {
    	    			this.activity.seekBar.setProgress(0);
    	    		}
	    			this.activity.setTimeText("0:00");
	    			break;

	    		case Stopped:
	    	    	// The seek bar is looked up again because the activity's onStop sets it to
	    	    	// null.
	    	    	if (this.activity.seekBar == null) {
	    	    		this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
	    	    	}
		    		if (this.activity.seekBar != null) {
		    			this.activity.seekBar.setProgress(0);
		    		}
	    			this.activity.setTimeText("0:00");
	    			this.activity.updatePlayPauseButtons(false);
	        		if (this.activity.positionTicker != null && this.activity.timeText != null) {
	        			this.activity.positionTicker.stop();
	        			this.activity.timeText.setVisibility(View.VISIBLE);
	        		}
	    			// The title is blanked unless it already reads the no_track string, so that
	    			// message stays on screen.
	    			if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
	    				this.activity.setTrackTitle("");
	    			}
	    			break;

	    		case Playing:
	    			this.activity.updatePlaybackUi();
	    	    	this.activity.updatePlayPauseButtons(true);
	        		if (this.activity.positionTicker != null && this.activity.timeText != null) {
	        			this.activity.positionTicker.stop();
	        			this.activity.timeText.setVisibility(View.VISIBLE);
	        		}
	    			break;

	    		case Paused:
	    	    	this.activity.updatePlayPauseButtons(false);
	    			// Paused is the only state that starts the ticker; every other handled state
	    			// stops it and leaves timeText visible.
	    			if (this.activity.positionTicker != null) {
	        			this.activity.positionTicker.start();
	    			}
	    			break;

	    		default:
	    			break;
	    		}

	        	// Refresh the list rows for the new state.
	        	BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
	        	// Rows are redrawn so they reflect the new player state.
	        	if (listAdapter != null) {
		        	listAdapter.notifyDataSetChanged();
	        	}
	        } else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Both branches write the formatted position to the time label; only the seek bar
	        	// update depends on the bar being found.
	        	if (this.activity.seekBar != null) {
		    		int seekPosition = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
		    		this.activity.seekBar.setProgress(seekPosition);
		    		this.activity.setTimeText(TimeFormat.format(seekPosition));
	        	}
	        	else {
		    		int seekPosition = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
		    		this.activity.setTimeText(TimeFormat.format(seekPosition));
	        	}
	        } else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String message = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string. A non-empty text arriving
				// while the service is stopped is replaced by "" unless the title currently reads
				// no_track.
				if (message == null || message.length() == 0) {
					message = this.activity.getString(R.string.no_track);
				}
				else if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped) {
					if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
						message = "";
					}
				}
				this.activity.setTrackTitle(message);
			} else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title unchanged.
				if (message != null) {
					this.activity.setTrackTitle(message);
				}
			}
		}
	}
}
