/*
 * Turns broadcasts from the audio service into changes on the Radio124430 screen given to the
 * constructor, using that object's package-visible fields and setters. Nothing happens unless
 * isPlaybackActive reports that the service holds this screen's playlist, so broadcasts about
 * another playlist never touch these controls. A state change resets or keeps the seek bar, time
 * text, title and play/pause buttons, stops or starts the blink timer, and then redraws the list.
 * Position, now-playing text and error broadcasts each set one text. The activity registers this
 * receiver in onStart and unregisters it in onStop.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

//=============================================================================
/**
 * Handle AudioService events.
 */
//=============================================================================
public
class Radio124430$AudioServiceReceiver
extends BroadcastReceiver
{
    //-----------------------------------------------------------------------------
      final Radio124430     radio;
    
    //-----------------------------------------------------------------------------
    /**
     * Main constructor.
     * 
     * @param       radio           Reference to radio controller.
     */
    public
    Radio124430$AudioServiceReceiver(
        Radio124430       radio
    )
    {
        super();
        // Every handler below works through this reference, so it reads whatever the activity's
        // fields hold at the moment a broadcast arrives.
        this.radio = radio;
    }
    
    //-----------------------------------------------------------------------------
    @Override
    public void
    onReceive(
        Context         context,
        Intent          intent
    )
    {
        // An intent without an action matches no branch, because equals on each string literal
        // returns false for a null argument.
        String action = intent.getAction();
        if ( radio.isPlaybackActive() )
        {
            if ( "com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action) )
            {
                String stateString = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
                int playerType = intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
                // A STATE_CHANGED broadcast must carry the name of a PlayerState constant: valueOf
                // throws NullPointerException when the extra is missing and
                // IllegalArgumentException for an unknown name, and nothing here catches either.
                PlayerState state = PlayerState.valueOf(stateString);
                switch ( state )
                {
                case Stopped:
                    // onStop sets seekBar to null, so the first Stopped broadcast after a restart
                    // looks it up again; the POSITION_CHANGED branch does no such lookup.
                    if ( radio.seekBar == null )
                    {
                        radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                    }
                    if ( radio.seekBar != null )
                    {
                        radio.seekBar.setProgress(0);
                    }
                    radio.setTimeText("0:00");
                    // With false the helper shows Play whatever the playlist state.
                    radio.updatePlayPauseButtons(false);
                    // Both objects are required before either is touched. Stopping the timer and
                    // then forcing the time visible keeps a blink that ran while paused from
                    // leaving the time hidden.
                    if ( (radio.progressTimer != null) &&
                         (radio.timeView != null) )
                    {
                        radio.progressTimer.stop();
                        radio.timeView.setVisibility(View.VISIBLE);
                    }
                    
                    // Clear the title unless it already shows "no track".
                    if ( (radio.statusText != null) && !radio.statusText.equals(radio.getString(R.string.no_track)) )
                    {
                        radio.setTrackTitle("");
                    }
                    break;
                    
                case Preparing:
                    // The title comes straight from the service's now-playing text rather than
                    // from a text broadcast.
                    if ( radio.audioService != null )
                    {
                        radio.setTrackTitle(radio.audioService.getNowPlayingText());
                    }
                    // Passing true shows Pause while the track is still being prepared, because
                    // playback is already active for this playlist.
                    radio.updatePlayPauseButtons(true);
                    if ( (radio.progressTimer != null) &&
                         (radio.timeView != null) )
                    {
                        radio.progressTimer.stop();
                        radio.timeView.setVisibility(View.VISIBLE);
                    }
                    
                    // While preparing, the current position is unknown.
                    if ( radio.seekBar != null )
                    {
                        radio.seekBar.setProgress(0);
                    }
                    radio.setTimeText("0:00");
                    break;
                    
                case Playing:
                    // Update the whole UI since the current item may have
                    // changed.
                    radio.updatePlaybackUi();
                    // updatePlaybackUi sets the buttons from audioService.isPlaying(); this second
                    // call shows Pause whatever that returned.
                    radio.updatePlayPauseButtons(true);
                    if ( (radio.progressTimer != null) &&
                         (radio.timeView != null) )
                    {
                        radio.progressTimer.stop();
                        radio.timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                case Paused:
                    radio.updatePlayPauseButtons(false);
                    
                    // Keep the shown time; the timer blinks it while paused.
                    if ( radio.progressTimer != null )
                    {
                        // Stopped, Preparing and Playing stop the timer, so blinking lasts only
                        // from a Paused broadcast until the next of those states.
                        radio.progressTimer.start();
                    }
                    break;
                    
                // Other PlayerState values change nothing here but still reach the list redraw
                // below.
                default:
                    break;
                }
                // Every state broadcast, including ones the switch ignores, ends by asking the
                // list adapter to rebuild its rows. The cast is to BaseAdapter because
                // notifyDataSetChanged is declared there.
                BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action) )
            {
                // A missing SEEK_POSITION extra counts as 0. Both branches format the same
                // position for the time text; the seek bar moves only when it has already been
                // looked up.
                if ( radio.seekBar != null )
                {
                    int seekPosition =
                        intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(seekPosition);
                    radio.setTimeText(TimeFormat.format(seekPosition));
                }
                else
                {
                    int seekPosition =
                        intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                    radio.setTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ( "com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                // An empty text shows the "no track" message.  While stopped
                // with a status message shown, the title is cleared instead.
                String text = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
                if ( (text == null) || (text.length() == 0) )
                {
                    text = radio.getString(R.string.no_track);
                }
                else if ( (radio.audioService != null) &&
                          (radio.audioService.getState() == PlayerState.Stopped) &&
                          (radio.statusText != null) &&
                          !radio.statusText.equals(radio.getString(R.string.no_track)) )
                {
                    text = "";
                }
                radio.setTrackTitle(text);
            }
            else if ( "com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action) )
            {
                // No action needed.
            }
            else if ( "com.Garvalix.CoranRadio.broadcast.ERROR".equals(action) )
            {
                // A null message leaves the title alone. A message goes into statusText through
                // setTrackTitle; because it differs from the no-track string, a later Stopped
                // broadcast clears it, and a later now-playing text that arrives while stopped is
                // replaced by an empty title.
                String message = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
                if ( message != null )
                {
                    radio.setTrackTitle(message);
                }
            }
        }
    }
    
}
