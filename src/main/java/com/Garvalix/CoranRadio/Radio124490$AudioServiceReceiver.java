/*
 * Mirrors the audio service's broadcasts in the activity's track title, time text, seek bar,
 * play/pause buttons and list rows, reading and writing the activity's fields directly. Every
 * broadcast is dropped unless the activity's playlist is the one the service holds. State
 * broadcasts switch the buttons, reset progress on prepare or stop, and blink the time while
 * paused. Position broadcasts update the time, and text and error broadcasts set the title.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio124490$AudioServiceReceiver extends BroadcastReceiver {
	final Radio124490 activity;
	
	public Radio124490$AudioServiceReceiver(Radio124490 activity) {
		this.activity = activity;
	}
	
	/**
	 * Updates the player state display when the player state is changed.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingPlaylist is false when no service is bound or the service holds another
		// playlist, so those broadcasts never change this screen.
		if (!activity.isPlayingPlaylist()) return;
		
		if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
			String stateName = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
			
			intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
			
			// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
			// when the STATE extra is missing.
			PlayerState state = PlayerState.valueOf(stateName);
	        switch (state) {
			case Preparing:
				// If a new track is being started then display the title of the track.
		    	if (activity.audioService != null) {
		    		activity.setTrackTitle(activity.audioService.getNowPlayingText());
		    	}
		    	
	        	activity.updatePlayButtons(true);
		        // Stopping the blink and forcing the time view visible together end the paused
		        // display that the Paused case starts.
		        if (activity.progressTimer != null && activity.timeText != null) {
		        	activity.progressTimer.stopBlinking();
		        	activity.timeText.setVisibility(View.VISIBLE);
		        }
		        
		        // Clear the SeekBar to indicate progress will restart.
		        if (activity.seekBar != null) activity.seekBar.setProgress(0);
		        activity.setTimeText("0:00");
	        	break;
	        	
			case Stopped:
				// The seek bar is looked up again here because onStop sets the cached field to
				// null.
				if (activity.seekBar == null) activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
				if (activity.seekBar != null) activity.seekBar.setProgress(0);
				activity.setTimeText("0:00");
		        activity.updatePlayButtons(false);

		        if (activity.progressTimer != null && activity.timeText != null) {
		        	activity.progressTimer.stopBlinking();
		        	activity.timeText.setVisibility(View.VISIBLE);
		        }
		        
		        // The title is blanked only when it shows something other than the no-track text,
		        // so that text stays in place.
		        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) activity.setTrackTitle("");
		        break;
		        
			case Playing:
		    	activity.refreshPlaybackUi();

	        	activity.updatePlayButtons(true);
		        if (activity.progressTimer != null && activity.timeText != null) {
		        	activity.progressTimer.stopBlinking();
		        	activity.timeText.setVisibility(View.VISIBLE);
		        }
		        break;
		        
			case Paused:
	        	activity.updatePlayButtons(false);
		        if (activity.progressTimer != null) activity.progressTimer.startBlinking();
		        break;
		        
			default:
				break;
			}
			
			// The list is redrawn after every state change so each row's look follows the new
			// player state.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action)) {
			if (activity.seekBar != null) {
				// A missing extra reads as 0, which puts the seek bar at its start.
				int seekPos = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(seekPos);
				activity.setTimeText(TimeFormat.format(seekPos));
			}
			else {
				int seekPos = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
				activity.setTimeText(TimeFormat.format(seekPos));
			}
		}
		else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        // Retrieve the info text from the intent.
			String text = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
	        // Missing or empty text shows the no-track string. While the service is stopped, real
	        // text is blanked unless the no-track text is already shown.
	        if (text == null || text.length() == 0) text = activity.getString(R.string.no_track);
			else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
				if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) text = "";
			}
	
	        // Set the info view.
	        activity.setTrackTitle(text);
		}
		else if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action)) {
			// Nothing to do when the track changes.
		}
		else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
			String text = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
			if (text != null) activity.setTrackTitle(text);
		}
	}
}
