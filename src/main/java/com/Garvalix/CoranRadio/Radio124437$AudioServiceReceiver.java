/*
 * Updates the activity's playback controls from the audio service's broadcasts. Each broadcast
 * first passes through activity.isPlayingPlaylist(), so a service playing another playlist changes
 * nothing here. The action string then selects the update: state changes set the buttons, the seek
 * bar, the time text and the blinking ticker; position changes set the seek bar and the time;
 * title changes and errors set the track title. The receiver reads and writes the activity's
 * package-private fields directly, and onStart and onStop register and unregister it.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/** 
 * Listen for updates from the player
 */
public class Radio124437$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Set once in the constructor; the receiver works only on this activity's fields and views.
	 */
	final Radio124437 activity;

	public Radio124437$AudioServiceReceiver(Radio124437 radio_124399)
	{
        super();
		
		activity = radio_124399;
	}

	@Override
    	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Ignores every broadcast while the service has no playlist, the activity has none, or the
		// service plays a different one.
		if (activity.isPlayingPlaylist())
		{
			if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action))
			{
					String stateString = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
					intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
					// valueOf needs the STATE extra to name a PlayerState constant exactly; a
					// missing or unknown name throws instead of reaching the switch.
					PlayerState state = PlayerState.valueOf(stateString);
					switch (state)
					{
						case Preparing:
							if (activity.audioService != null)
							{
								activity.setTrackTitle(activity.audioService.getNowPlayingText());
							}
							activity.updatePlayPauseButtons(true);
							if (activity.timeCurrentView != null)
							{
								// The time view is made visible again only when a ticker exists,
								// because the ticker's blinking may have left it hidden.
								if (activity.progressTicker != null)
								{
									activity.progressTicker.stopBlinking();
									activity.timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (activity.seekBar != null)
							{
								activity.seekBar.setProgress(0);
							}
							activity.setTimeText("0:00");
							break;
						case Playing:
						{
							activity.updateNowPlaying();
							activity.updatePlayPauseButtons(true);
							if (activity.timeCurrentView != null)
							{
								if (activity.progressTicker != null)
								{
									activity.progressTicker.stopBlinking();
									activity.timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
						case Paused:
							activity.updatePlayPauseButtons(false);
							if (activity.progressTicker != null)
							{
								activity.progressTicker.startBlinking();
							}
							break;
						case Stopped:
							// onStop sets seekBar to null, so a Stopped broadcast after a restart
							// looks the view up again before it resets the bar.
							if (activity.seekBar == null)
							{
								activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
							}
							if (activity.seekBar != null)
							{
								activity.seekBar.setProgress(0);
							}
							activity.setTimeText("0:00");
							activity.updatePlayPauseButtons(false);
							if (activity.timeCurrentView != null)
							{
								if (activity.progressTicker != null)
								{							
									activity.progressTicker.stopBlinking();
									activity.timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							// Blanks the title on stop, unless it already shows the no_track text.
							if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							{
								activity.setTrackTitle("");
							}
					}
					// Every state change redraws the list rows, so each row's play marker follows
					// the service state.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
			}
			else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The time text is updated even when there is no seek bar. Example: a
				// SEEK_POSITION of 0 gives progress 0 and the text TimeFormat.format(0).
				if (activity.seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);													
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);													
					activity.setTimeText(TimeFormat.format(seekPosition));					
				}
			}
			else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no_track text. A real title is blanked
				// when the service is stopped and the current title is not no_track.
				if (title == null || title.length() == 0)
				{
					title = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped)
				{
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						title = "";
					}
				}
				activity.setTrackTitle(title);
			}
			else if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title as it is.
				if (errorMessage != null)
				{
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
