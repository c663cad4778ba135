/*
 * Turns the audio service's broadcasts into updates of the radio screen's controls. Every
 * broadcast is ignored unless isPlaylistActive reports that this screen's playlist is the one the
 * service holds, so playback of another playlist never moves these controls. A state change sets
 * the seek bar, time text, play/pause buttons and blinking ticker, then redraws the list rows.
 * Position changes move the seek bar and time, and now-playing text and error messages go to the
 * track title. The receiver writes straight into the activity's package-visible fields, so it
 * depends on the activity keeping them in step.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.view.View;

public class Radio124427$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose views and fields this receiver updates; the activity registers the
     * receiver in onStart and unregisters it in onStop.
     */
    final Radio124427 activity;
    
    public Radio124427$AudioServiceReceiver(final Radio124427 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (this.activity.isPlaylistActive()) {
            if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws IllegalArgumentException for a name PlayerState does not define,
                // and NullPointerException when the STATE extra is absent, so every STATE_CHANGED
                // broadcast must carry a valid state name.
                final PlayerState state = PlayerState.valueOf(intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE"));
                intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
                switch (state) {
                    case Stopped: {
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset to 0.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeText("0:00");
                        this.activity.updatePlayButtons(false);
                        // A Paused state may have started the ticker blinking; stopping it and
                        // forcing the time view visible leaves the reset time on screen. Both
                        // fields are checked because either may be unset.
                        if (this.activity.progressTicker != null && this.activity.currentTimeView != null) {
                            this.activity.progressTicker.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // An empty title replaces any status text except the no-track string, so a
                        // no-track message stays visible after a stop.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // The title comes from the service at once and the pause button shows, while
                    // the seek bar and time restart from 0:00 for the new track.
                    case Preparing: {
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayButtons(true);
                        if (this.activity.progressTicker != null && this.activity.currentTimeView != null) {
                            this.activity.progressTicker.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateNowPlaying reads the service position and, while the service
                        // plays, posts positionUpdater to run one second later.
                        this.activity.updateNowPlaying();
                        this.activity.updatePlayButtons(true);
                        if (this.activity.progressTicker != null && this.activity.currentTimeView != null) {
                            this.activity.progressTicker.stopBlinking();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and leaves the seek bar and time where they
                    // were, with the time blinking.
                    case Paused: {
                        this.activity.updatePlayButtons(false);
                        if (this.activity.progressTicker != null) {
                            this.activity.progressTicker.startBlinking();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so that rows built from the playlist's
                // state reflect it; a null adapter means the list has not been set up yet.
                final BaseAdapter baseAdapter = (BaseAdapter)this.activity.getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent; the time text is updated even when the
                // seek bar was never found.
                if (this.activity.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(intExtra);
                    this.activity.setTimeText(TimeFormat.format(intExtra));
                }
                else {
                    final int intExtra2 = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                    this.activity.setTimeText(TimeFormat.format(intExtra2));
                }
            }
            else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the service is stopped and the title shows
                // something other than the no-track string, matching the Stopped case. An empty or
                // missing text becomes the no-track string.
                if (text != null && text.length() != 0) {
                    if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = this.activity.getString(R.string.no_track);
                }
                this.activity.setTrackTitle(text);
            }
            else if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
                // Only a non-null ERROR_MESSAGE replaces the title; without one the title is left
                // unchanged.
                final String stringExtra = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    this.activity.setTrackTitle(stringExtra);
                }
            }
        }
    }
}
