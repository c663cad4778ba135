/*
 * Updates the Radio124492 screen from AudioService broadcasts, but only while the service holds
 * the activity's own playlist (isPlayingThisPlaylist); in any other case every broadcast is
 * dropped. STATE_CHANGED maps the player state to button visibility, time blinking, seek bar and
 * title, then redraws the list. POSITION_CHANGED moves the seek bar and elapsed time, while
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title. The receiver reads and writes the activity's
 * package-visible fields and methods directly, so those must stay reachable from this class.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio124492$AudioServiceReceiver extends BroadcastReceiver {

	final Radio124492 activity;

	public Radio124492$AudioServiceReceiver(Radio124492 ctx) {
		super();
		activity = ctx;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingThisPlaylist()) {
			if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
				int playerType = intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is no PlayerState and
				// NullPointerException when the state extra is missing.
				PlayerState state = PlayerState.valueOf(stateName);
				switch (state) {
				case Preparing:
					// The player is being prepared for playback. The user interface
					// should update to reflect this:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updateControls(true);
					activity.stopTimeBlinking();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);	
					}
					activity.setTimeText("0:00");
					break;
				case Playing:
					// We're playing this playlist. Update the UI to reflect this:
					activity.updatePlaybackUi();
					activity.updateControls(true);
					activity.stopTimeBlinking();
					break;
				case Paused:
					// The track is paused:
					activity.updateControls(false);
					activity.startTimeBlinking();
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updateControls(false);
					activity.stopTimeBlinking();
					// The no_track placeholder is kept on stop; any other title is blanked.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Runs after every state, including unhandled ones, so the rows redraw with the
				// new state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action)) {
    			if (activity.seekBar != null) {
    				int pos = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(pos);
					activity.setTimeText(TimeFormat.format(pos));
    			}
    			else {
					// Without a seek bar only the elapsed time text changes.
					int pos = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
    				activity.setTimeText(TimeFormat.format(pos));
    			}
			}
			else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track placeholder. Otherwise, while the
				// service is stopped and the title is not already that placeholder, the text is
				// blanked instead of shown.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					text = "";
				}
				activity.setTrackTitle(text);
			}
			else if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action)) {
				// Not used at the moment.
			}
			else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
				if (text != null) {
					activity.setTrackTitle(text);
				}
			}
		}
	}
}
