/*
 * Turns player-service broadcasts into updates of the radio activity's controls, and acts only
 * while the activity's playlist is the one the service holds, so broadcasts about any other
 * playlist are ignored. State changes drive the play/pause buttons, seek bar, time text and title,
 * then redraw the list. Position changes move the seek bar and time text. Now-playing text and
 * error broadcasts set the title. It writes straight into the activity's package-visible fields
 * (seekBar, progressTimer, timeCurrentView, statusText) and checks each for null before use.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.view.View;

public class Radio124496$AudioServiceReceiver extends BroadcastReceiver {
  final Radio124496 radio;

  public Radio124496$AudioServiceReceiver(Radio124496 radio) {
    super();
    this.radio = radio;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (this.radio.isPlaylistActive()) {
      if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
        String string = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
        intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
        // The STATE extra holds a PlayerState constant name, such as "Paused", which is turned
        // back into the enum here.
        PlayerState playerState = PlayerState.valueOf(string);
        switch (playerState) {
          // A track is loading: show the title the service reports, show the pause button, and
          // reset the seek bar and time to the start.
          case Preparing:
            if (this.radio.audioService != null) {
              this.radio.setTrackTitle(this.radio.audioService.getNowPlayingText());
            }
            this.radio.updatePlayPauseButtons(true);
            // Only Paused starts progressTimer. Every other handled state stops it and forces
            // timeCurrentView visible, so the time text is left showing.
            if (this.radio.progressTimer != null && this.radio.timeCurrentView != null) {
              this.radio.progressTimer.stop();
              this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (this.radio.seekBar != null) {
              this.radio.seekBar.setProgress(0);
            }
            this.radio.setTimeText("0:00");
            break;
          case Stopped:
            // Unlike the other cases, Stopped looks the seek bar up itself when it is not cached
            // yet.
            if (this.radio.seekBar == null) {
              this.radio.seekBar = ((SeekBar) this.radio.findViewById(R.id.seekbar));
            }
            if (this.radio.seekBar != null) {
              this.radio.seekBar.setProgress(0);
            }
            this.radio.setTimeText("0:00");
            this.radio.updatePlayPauseButtons(false);
            if ((this.radio.progressTimer != null) && (this.radio.timeCurrentView != null)) {
              this.radio.progressTimer.stop();
              this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            }
            // The title is cleared unless it is null or already the no_track string. For example,
            // statusText "Track 3" becomes "", while the no_track text stays.
            if (this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
              this.radio.setTrackTitle("");
            }
            break;
          case Playing:
            // updatePlayerUi re-reads the position and, while playing, schedules the periodic
            // position updater.
            this.radio.updatePlayerUi();
            this.radio.updatePlayPauseButtons(true);
            if ((this.radio.progressTimer != null) && (this.radio.timeCurrentView != null)) {
              this.radio.progressTimer.stop();
              this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            this.radio.updatePlayPauseButtons(false);
            if (this.radio.progressTimer != null) {
              this.radio.progressTimer.start();
            }
            break;
          default:
            break;
        }
        // List rows are redrawn after every state change, whatever the state.
        BaseAdapter baseAdapter = (BaseAdapter) this.radio.getListAdapter();
        if (baseAdapter != null) {
          baseAdapter.notifyDataSetChanged();
        }
        } else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED"
          .equals(action)) {
        if (this.radio.seekBar != null) {
          // SEEK_POSITION defaults to 0 when it is missing. The same value goes to the seek bar,
          // when there is one, and through TimeFormat.format to the time text.
          int position = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
          this.radio.seekBar.setProgress(position);
          this.radio.setTimeText(TimeFormat.format(position));
        } else {
          int position = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
          this.radio.setTimeText(TimeFormat.format(position));
        }
      } else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
        // Missing or empty text becomes the no_track string. Non-empty text is replaced by "" when
        // the service is stopped and the current title is set and is not no_track, so a stopped
        // player keeps a blank title.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = this.radio.getString(R.string.no_track);
        } else if (this.radio.audioService != null && this.radio.audioService.getState() == PlayerState.Stopped && this.radio.statusText != null && !this.radio.statusText.equals(this.radio.getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        this.radio.setTrackTitle(nowPlayingText);
      } else if (!"com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action) && "com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          this.radio.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
