/*
 * Turns playback broadcasts from the audio service into screen updates on the owning Radio124481
 * activity, and acts only while that activity's playlist is the one the service is playing. A
 * state change drives the play and pause buttons, the position timer, the seek bar, the time text
 * and the title, and then redraws the list. A position change moves the seek bar and rewrites the
 * time, new now-playing text becomes the title, and an error message replaces the title. The
 * receiver reads and writes the activity's package-private fields directly. The activity creates
 * and registers it in onStart and unregisters it in onStop.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio124481$AudioServiceReceiver
        extends BroadcastReceiver {

    /**
     * The activity whose views and service reference every branch reads and updates. The Context
     * passed to onReceive is not used.
     */
    final Radio124481 activity;

    public Radio124481$AudioServiceReceiver(Radio124481 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every action is ignored unless the service holds the same playlist as the activity, so
        // broadcasts about some other playlist leave this screen untouched.
        if (activity.isPlayingPlaylist()) {
            if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
                intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to hold the exact name of a PlayerState constant; a null
                // or unknown name throws instead of reaching the switch.
                PlayerState playerState = PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing takes the title from the service, asks for the pause button, stops
                    // the position timer and rewinds the seek bar and the time to zero, so a new
                    // track starts from a clean display.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayControls(true);
                        Radio124481.stopPositionTimer(activity);
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;
                    // resetPositionDisplay also looks up the seek bar if it is not cached yet. The
                    // title is cleared only when it is not already the no-track text, which
                    // statusText tracks through setTrackTitle.
                    case Stopped:
                        Radio124481.resetPositionDisplay(activity);
                        activity.updatePlayControls(false);
                        Radio124481.stopPositionTimer(activity);
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateNowPlaying refreshes the time and the controls, and it schedules
                        // the next position update while the service reports playing.
                        activity.updateNowPlaying();
                        activity.updatePlayControls(true);
                        Radio124481.stopPositionTimer(activity);
                        break;
                    case Paused:
                        activity.updatePlayControls(false);
                        // Unlike the other states, Paused starts the position ticker rather than
                        // stopping it.
                        activity.positionTicker.start();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so each row reflects the new
                // player state. The adapter is null until refreshList has installed one.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // With no SEEK_POSITION extra the position is 0, which shows as a rewound bar.
                    // TimeFormat turns the value into the time text, and the time is written
                    // whether or not the seek bar exists.
                    int position = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                    activity.setTimeText(TimeFormat.format(position));
                }
            } else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
                // Null or empty text is replaced by the no-track string. Non-empty text that
                // arrives while the service is stopped blanks the title instead of showing it.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Text arriving after playback stopped clears a shown track title
                    if (activity.audioService != null
                            && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlayingText);
            } else if (!"com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast with a message shows that message as the title; without one
                // nothing changes. A TRACK_CHANGED broadcast matches none of the branches and
                // changes nothing.
                String toastText = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
                if (toastText != null) {
                    activity.setTrackTitle(toastText);
                }
            }
        }
    }
}
