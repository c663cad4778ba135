/*
 * Mirrors the audio service's broadcasts onto the owning activity's player controls, track title,
 * time text and list rows. Each broadcast is ignored unless the service is playing the activity's
 * own playlist. STATE_CHANGED sets the buttons, the progress timer and the seek bar by player
 * state; POSITION_CHANGED moves the seek bar and the time; NOW_PLAYING_TEXT_CHANGED and ERROR set
 * the title.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio124433$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once by the constructor; every handler reads and writes this activity's views and
	 * fields, so the receiver has to be unregistered before the activity goes, which onStop does.
	 */
	final Radio124433 activity;

	public Radio124433$AudioServiceReceiver(
			Radio124433 radio) {
		super();
		activity = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		// Checked first so that playback of another playlist never touches this screen's controls.
		if (activity.isPlayingPlaylist() == true) {
			if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action) == true) {
				final String stateText = intent
						.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
				intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
				// valueOf needs an exact PlayerState constant name, so a missing or unknown state
				// extra throws here.
				final PlayerState state = PlayerState.valueOf(stateText);
				switch (state) {
				case Paused:
					activity.updatePlayPauseButtons(false);
					// A pause leaves the play button showing and starts the progress timer;
					// stopProgressTimer later makes the time text visible again.
					activity.startProgressTimer();
					break;

				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopProgressTimer();
					// On stop the title is cleared unless it already reads no_track.
					if (activity.statusText != null
							&& activity.statusText.equals(activity
									.getString(R.string.no_track)) == false) {
						activity.setTrackTitle("");
					}
					break;

				case Playing:
					activity.updateUi();
					activity.updatePlayPauseButtons(true);
					activity.stopProgressTimer();
					break;

				// A new track is being prepared, so the title comes from the service and the seek
				// bar and the time restart at zero.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopProgressTimer();
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setTimeText("0:00");
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change, including states that fall to the
				// default case.
				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED"
					.equals(action) == true) {
				int seekPosition;
				if (activity.seekBar != null) {
					seekPosition = intent.getIntExtra(
							"com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeText(TimeFormat.format(seekPosition));
				} else {
					seekPosition = intent.getIntExtra(
							"com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
					activity.setTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action) == true) {
				String nowText = intent
						.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, real text is replaced
				// by empty text unless the title already reads no_track, in which case the real
				// text is written.
				if (nowText == null || nowText.length() == 0) {
					nowText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped) {
					if (activity.statusText != null
							&& activity.statusText.equals(activity
									.getString(R.string.no_track)) == false)
						nowText = "";
				}
				activity.setTrackTitle(nowText);
			} else if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED"
					.equals(action) == true) {
			} else {
				if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action) == true) {
					final String error;
					error = intent
							.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
					if (error != null)
						activity.setTrackTitle(error);
				}
			}
		}
	}
}
