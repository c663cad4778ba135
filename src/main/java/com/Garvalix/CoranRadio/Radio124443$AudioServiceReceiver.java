/*
 * Updates the radio screen from the audio service's broadcasts, but only while the service is
 * playing the screen's own playlist. State changes set the play and pause buttons, the blinking
 * elapsed-time display, the seek bar and the title, and then redraw the list rows. Position
 * changes move the seek bar and the time, and now-playing text and error broadcasts set the title
 * line. It reads and writes the activity's package-visible fields directly, so it is built with
 * the activity it serves, which registers it in onStart and unregisters it in onStop.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio124443$AudioServiceReceiver extends BroadcastReceiver {
	final Radio124443 radio;

	public Radio124443$AudioServiceReceiver(Radio124443 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Ignore broadcasts from our service if we're not playing this
		// playlist
		if (radio.isPlayingThisPlaylist()) {
			if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent
						.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
				intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlayerState constant name: valueOf throws
				// IllegalArgumentException for any other text and NullPointerException when the
				// extra is missing.
				switch (PlayerState.valueOf(playerState)) {
				// A new track is starting: show its now-playing text and the pause button, stop
				// any paused blink with the time left visible, and reset the seek bar and time to
				// zero.
				case Preparing:
					if (radio.audioService != null)
						radio.showTrackTitle(radio.audioService
								.getNowPlayingText());
					radio.updatePlayPauseButtons(true);
					if ((radio.positionTimer != null)
							&& (radio.timeCurrentView != null)) {
						radio.positionTimer.stopBlinking();
						radio.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (radio.seekBar != null)
						radio.seekBar.setProgress(0);
					radio.showCurrentTime("0:00");
					break;
				case Stopped:
					// The seek bar is looked up again here because onStop sets the cached
					// reference to null.
					if (radio.seekBar == null)
						radio.seekBar = (SeekBar) radio
								.findViewById(R.id.seekbar);
					if (radio.seekBar != null)
						radio.seekBar.setProgress(0);
					radio.showCurrentTime("0:00");
					radio.updatePlayPauseButtons(false);
					if ((radio.positionTimer != null)
							&& (radio.timeCurrentView != null)) {
						radio.positionTimer.stopBlinking();
						radio.timeCurrentView.setVisibility(View.VISIBLE);
					}
					// The title is blanked on stop unless it already reads the no_track string, so
					// that placeholder is kept.
					if ((radio.statusText != null)
							&& !radio.statusText.equals(radio
									.getString(R.string.no_track)))
						radio.showTrackTitle("");
					break;
				case Playing:
					// refreshPlaybackDisplay shows the current position and, while the service is
					// playing, posts updateRunnable to run one second later.
					radio.refreshPlaybackDisplay();
					radio.updatePlayPauseButtons(true);
					if ((radio.positionTimer != null)
							&& (radio.timeCurrentView != null)) {
						radio.positionTimer.stopBlinking();
						radio.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused is the only state that starts the blink; the time keeps blinking until a
				// Preparing, Stopped or Playing broadcast stops it.
				case Paused:
					radio.updatePlayPauseButtons(false);
					if (radio.positionTimer != null)
						radio.positionTimer.startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every STATE_CHANGED broadcast, including the default
				// case, so rows drawn from the playlist pick up the new player state.
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (radio.seekBar != null) {
					// The same SEEK_POSITION value goes to the seek bar and to TimeFormat.format,
					// so both read the same unit; with no seek bar only the time text changes.
					int seekTo = intent.getIntExtra(
							"com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(seekTo);
					radio.showCurrentTime(TimeFormat
							.format(seekTo));
				} else {
					int seekTo = intent.getIntExtra(
							"com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
					radio.showCurrentTime(TimeFormat
							.format(seekTo));
				}
			} else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no_track string. While the service is
				// stopped, any other text is blanked unless the title already reads no_track,
				// matching the Stopped case.
				if ((text == null) || (text.length() == 0))
					text = radio.getString(R.string.no_track);
				else if ((radio.audioService != null)
						&& (radio.audioService.getState() == PlayerState.Stopped)
						&& (radio.statusText != null)
						&& !radio.statusText.equals(radio
								.getString(R.string.no_track)))
					text = "";
				radio.showTrackTitle(text);
			} else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
				// An ERROR broadcast without a message leaves the title unchanged.
				if (error != null)
					radio.showTrackTitle(error);
			}
		}
	}
}
