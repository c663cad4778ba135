/*
 * Turns playback broadcasts from the audio service into updates of the owning Radio124442
 * activity: the track title, the play and pause buttons, the seek bar, the elapsed-time text and
 * the list rows. Every action is dropped unless the activity's playlist is the one the service
 * holds, so broadcasts about another playlist change nothing on screen. The activity registers one
 * instance in onStart and unregisters it in onStop. The receiver writes straight into the
 * activity's package-private fields (seekBar, progressTimer, timeCurrentView, statusText), and any
 * of these may be null when the views have not been looked up yet.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/** A receiver for broadcast events from the audio service. */
public class Radio124442$AudioServiceReceiver extends BroadcastReceiver {

    /** The parent activity that will handle the broadcasts. */
    final Radio124442 radio;

    /**
     * Creates a new AudioServiceReceiver.
     *
     * @param audioActivity
     *            the parent activity that will handle the broadcasts.
     */
    public Radio124442$AudioServiceReceiver(Radio124442 audioActivity) {
        super();
        // The reference is final. onStart creates a new receiver for each registration, so this
        // never outlives the start/stop pair it belongs to.
        this.radio = audioActivity;
    }

    /** Called when a broadcast has been received. */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // isPlayingPlaylist is false while the service is unbound or holds a different playlist,
        // so all five actions are ignored in those cases.
        if (this.radio.isPlayingPlaylist()) {
            if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent
                        .getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
                intent.getIntExtra(
                        "com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing (NullPointerException) or is not
                // the exact name of a PlayerState constant (IllegalArgumentException), so senders
                // must put the enum name verbatim.
                PlayerState playerState = PlayerState.valueOf(state);
                switch (playerState) {
                    case Preparing:
                        // While preparing, the title comes from the bound service rather than from
                        // the intent, and the seek bar and time text are reset to zero for the
                        // incoming track.
                        if (radio.audioService != null) {
                            String nowPlayingText = radio.audioService
                                    .getNowPlayingText();
                            radio.setTrackTitle(nowPlayingText);
                        }

                        this.radio.updatePlayPauseButtons(true);
                        // The progress timer runs only while paused. Paused starts it, and
                        // Preparing, Playing and Stopped stop it and force the time view back to
                        // VISIBLE.
                        if (this.radio.progressTimer != null
                                && this.radio.timeCurrentView != null) {
                            this.radio.progressTimer.stop();
                            this.radio.timeCurrentView
                                    .setVisibility(View.VISIBLE);
                        }

                        if (this.radio.seekBar != null) {
                            this.radio.seekBar.setProgress(0);
                        }

                        this.radio.setTimeText("0:00");

                        break;

                    case Playing:
                        radio.updateNowPlaying();
                        this.radio.updatePlayPauseButtons(true);

                        if (this.radio.progressTimer != null
                                && this.radio.timeCurrentView != null) {
                            this.radio.progressTimer.stop();
                            this.radio.timeCurrentView
                                    .setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        this.radio.updatePlayPauseButtons(false);
                        if (this.radio.progressTimer != null) {
                            this.radio.progressTimer.start();
                        }

                        break;

                    case Stopped:
                        // onStop clears seekBar to null, so Stopped looks it up again before
                        // resetting it to 0.
                        if (this.radio.seekBar == null) {
                            this.radio.seekBar = (SeekBar) radio
                                    .findViewById(R.id.seekbar);
                        }

                        if (this.radio.seekBar != null) {
                            this.radio.seekBar.setProgress(0);
                        }

                        this.radio.setTimeText("0:00");
                        this.radio.updatePlayPauseButtons(false);

                        if (this.radio.progressTimer != null
                                && this.radio.timeCurrentView != null) {
                            this.radio.progressTimer.stop();
                            this.radio.timeCurrentView
                                    .setVisibility(View.VISIBLE);
                        }

                        // statusText mirrors the last value passed to setTrackTitle. The title is
                        // blanked unless it already shows the no_track string, which is left in
                        // place.
                        if (this.radio.statusText != null
                                && !this.radio.statusText.equals(this.radio
                                .getString(R.string.no_track))) {
                            this.radio.setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                /* Refresh the list to show the new state. */
                BaseAdapter adapter = (BaseAdapter) this.radio
                        .getListAdapter();
                // The rows are redrawn after every state broadcast, including states that fall to
                // the default branch.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (this.radio.seekBar != null) {
                    // The SEEK_POSITION extra defaults to 0. The same integer sets the seek bar
                    // progress and, through TimeFormat, the time text.
                    int position = intent.getIntExtra(
                            "com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText(TimeFormat.format(position));
                } else {
                    // With no seek bar, only the time text follows the position.
                    int position = intent.getIntExtra(
                            "com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                    this.radio.setTimeText(TimeFormat.format(position));
                }
            } else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to no_track. A non-empty text is blanked when
                // the service reports Stopped, except when the title currently shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = this.radio.getString(R.string.no_track);
                } else if (this.radio.audioService != null
                        && this.radio.audioService.getState() == PlayerState.Stopped) {
                    /* Blank out the text once playback has stopped. */
                    if (this.radio.statusText != null
                            && !this.radio.statusText.equals(this.radio
                            .getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                this.radio.setTrackTitle(nowPlayingText);
            } else if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED"
                    .equals(action)) {

            } else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
                /*
                 * Set the now playing text to the error message.
                 */
                String message = intent
                        .getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
                // An ERROR broadcast without a message leaves the current title unchanged.
                if (message != null) {
                    this.radio.setTrackTitle(message);
                }
            }
        }
    }
}
