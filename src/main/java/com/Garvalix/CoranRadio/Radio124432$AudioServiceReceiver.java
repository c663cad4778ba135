/*
 * Keeps the activity's player panel in step with broadcasts from the audio service: state changes,
 * seek position, now-playing text and errors. A broadcast is handled only while the bound service
 * is playing the activity's own playlist. Every change goes through the activity's package-private
 * helpers and fields (setTrackTitle, updatePlayButtons, seekBar, statusText), and onStop may have
 * reset those fields to null. Radio124432.onStart creates and registers the receiver with the
 * activity and onStop unregisters it, so it only sees broadcasts while the activity is started.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio124432$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views and fields this receiver updates, given once by the constructor.
     */
    final Radio124432 activity;

    public Radio124432$AudioServiceReceiver(Radio124432 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingOwnPlaylist is false when the service or the playlist is null, or when the
        // service holds another playlist, so in those cases every broadcast is ignored.
        if(this.activity.isPlayingOwnPlaylist()) {
            if("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
                intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that is not a PlayerState constant.
                switch(PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if(this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }

                        // Preparing already counts as playing for the buttons, so pause shows
                        // while the track loads; the seek bar and time restart from zero.
                        this.activity.updatePlayButtons(true);
                        this.activity.stopTimeBlinking();

                        if(this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setTimeText("0:00");
                        break;
                    case Stopped:
                        this.activity.resetProgress();
                        this.activity.updatePlayButtons(false);
                        this.activity.stopTimeBlinking();

                        // The title is blanked on stop unless it already shows the no_track
                        // string, so that message survives a stop.
                        if(this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    case Playing: {
                        Radio124432.isArtworkEnabled();
                        Radio124432.isTimeEnabled();
                        this.activity.updateNowPlaying();
                        this.activity.updatePlayButtons(true);
                        this.activity.stopTimeBlinking();
                        break;
                    }
                    case Paused:
                        this.activity.updatePlayButtons(false);
                        // Paused is the only state that starts the blinking; every other handled
                        // state stops it.
                        this.activity.startTimeBlinking();
                        break;
                    default:
                        break;
                }

                // Runs after any state broadcast, including an unhandled state, so the list rows
                // are redrawn with the new state.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar, when present, takes the position unchanged as its progress; the
                // time text comes from TimeFormat.format either way.
                if(this.activity.seekBar != null) {
                    int position = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeText(TimeFormat.format(position));
                } else {
                    Radio124432.isTimeEnabled();
                    int position = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                    this.activity.setTimeText(TimeFormat.format(position));
                }
            } else if("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio124432.isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
                // There are three outcomes. Missing or empty text shows no_track. Text that
                // arrives while the service is stopped, with a title other than no_track, becomes
                // "". Any other text is shown as sent.
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    // Clear the text once playback has stopped
                    if(this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = this.activity.getString(R.string.no_track);
                }

                this.activity.setTrackTitle(nowPlaying);
            } else if(!"com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action) && "com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; a TRACK_CHANGED broadcast matches no branch and
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
                // A missing error message leaves the current title in place.
                if(errorMessage != null) {
                    this.activity.setTrackTitle(errorMessage);
                }
            }
        }

    }
}
