/*
 * Relays the audio service's broadcasts into the list activity's playback display. The player
 * state, seek position, now-playing text and error message each update the title, time text, seek
 * bar, buttons and progress timer held as fields on the activity. A broadcast is acted on only
 * while the activity's playlist is the one the service is playing, so playback of another playlist
 * leaves this screen unchanged. The activity creates and registers this receiver in its onStart,
 * where the filtered actions are listed.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

  /**
   * @see BroadcastReceiver
   */
  public class Radio124495$AudioServiceReceiver extends BroadcastReceiver
  {
  	/**
  	 * The activity whose views and service references every branch reads and writes.
  	 */
  	final Radio124495 radio;
  	public Radio124495$AudioServiceReceiver(Radio124495 radio)
  	{
  		super();
  		this.radio = radio;
  	}
  	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	String action = intent.getAction();

    	// Gate for all actions: isCurrentPlaylist is false while the service is unbound or holds a
    	// different playlist.
    	if (radio.isCurrentPlaylist())
    	{
      	if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action))
      	{
      		String stateString = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
      		intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
      		// valueOf throws if the state extra is missing or names no PlayerState constant.
      		PlayerState state = PlayerState.valueOf(stateString);
          
      		switch (state)
      		{
      		case Preparing:
      			if (radio.audioService != null)
      				radio.setTrackTitle(radio.audioService.getNowPlayingText());
      			radio.updateControlButtons(true);
      			// Every handled state except Paused stops the progress timer and forces the time
      			// view visible; Paused alone starts the timer.
      			if (radio.progressTimer != null)
      				if (radio.timeCurrentView != null)
      				{
      					radio.progressTimer.stop();
      					radio.timeCurrentView.setVisibility(View.VISIBLE);
      				}
      			if (radio.seekBar != null)
      				radio.seekBar.setProgress(0);
      			radio.setTimeText("0:00");
      			break;
      		case Playing:
      			radio.updateNowPlaying();
      			radio.updateControlButtons(true);
      			if (radio.progressTimer != null)
      				if (radio.timeCurrentView != null)
      				{
      					radio.progressTimer.stop();
      					radio.timeCurrentView.setVisibility(View.VISIBLE);
      				}
      			break;
      		case Paused:
      			radio.updateControlButtons(false);
      			if (radio.progressTimer != null)
      				radio.progressTimer.start();
      			break;
      		case Stopped:
      			// The activity's onStop clears the seek bar field, so it is looked up again before
      			// the reset.
      			if (radio.seekBar == null)
      				radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
      			if (radio.seekBar != null) 
      				radio.seekBar.setProgress(0);
      			radio.setTimeText("0:00");

      			radio.updateControlButtons(false);
      			if (radio.progressTimer != null)
      				if (radio.timeCurrentView != null)
      				{
      					radio.progressTimer.stop();
      					radio.timeCurrentView.setVisibility(View.VISIBLE);
      				}
      			// The title is blanked unless it currently shows the no-track text, which is kept.
      			if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
      				radio.setTrackTitle("");
      			break;
      		default:
      			break;
      		}

      		// Rows are redrawn after each state broadcast so the list reflects the new state.
      		BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
      		if (adapter != null) adapter.notifyDataSetChanged();
      	}
      	else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action))
      	{
      		// The time text follows the position even when there is no seek bar.
      		if (radio.seekBar != null)
      		{
      			int position = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
      			radio.seekBar.setProgress(position);
      			radio.setTimeText(TimeFormat.format(position));
      		}
      		else
      		{
      			int position = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
      			radio.setTimeText(TimeFormat.format(position));
      		}
      	}
      	else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      	{
      		String text = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
      		// Empty or missing text becomes the no-track string; otherwise, while the service is
      		// stopped, the title is blanked unless the no-track string is already shown.
      		if (text == null || text.length() == 0)
      			text = radio.getString(R.string.no_track);
      		else if (radio.audioService != null && radio.audioService.getState() == PlayerState.Stopped)
      			if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
      				text = "";
      		radio.setTrackTitle(text);
      	}
      	else if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action))
      	{
      	}
      	else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action))
      	{
      		String errorMessage = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
      		// A broadcast without a message leaves the title as it was.
      		if (errorMessage != null)
      			radio.setTrackTitle(errorMessage);
      	}
    	}
    }
  }
