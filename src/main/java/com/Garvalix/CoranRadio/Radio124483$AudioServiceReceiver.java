/*
 * Updates the activity's player controls from the audio service's broadcasts, but only while the
 * service holds the same playlist as the activity, as isPlayingThisPlaylist decides. A state
 * change sets the track title, the play/pause pair, the seek bar and the time text, then asks the
 * list adapter to redraw. A position change moves the seek bar and the time text. Now-playing text
 * and error messages go into the title through setTrackTitle. The receiver reads and writes the
 * activity's package-private fields directly, so each view field is checked for null before use.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio124483$AudioServiceReceiver
extends BroadcastReceiver 
{
	/**
	 * Set once by the constructor; the activity creates this receiver in onStart and drops it in
	 * onStop.
	 */
	final Radio124483 activity;

	public Radio124483$AudioServiceReceiver(Radio124483 activity ) {
		super();
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts that arrive while the service plays a different list are ignored, so that
		// list's states never reach this screen's controls.
		if ( activity.isPlayingThisPlaylist() ) {
			if ( "com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateName = intent.getStringExtra( "com.Garvalix.CoranRadio.extra.STATE" );
				intent.getIntExtra( "com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0 );
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlayerState and NullPointerException when the extra is missing.
				PlayerState state = PlayerState.valueOf( stateName );
				switch ( state ) {
				// Preparing shows the service's now-playing text before sound starts; passing true
				// shows pause instead of play, since this playlist is the service's one.
				case Preparing:
					if ( activity.audioService != null ) {
						String title = activity.audioService.getNowPlayingText();
						activity.setTrackTitle( title );
					}
					activity.updatePlayPauseButtons( true );
					// The position updater is stopped and the time view forced visible; only the
					// Paused case starts the updater again.
					if ( activity.positionUpdater != null  &&  activity.timeCurrentView != null ) {
						activity.positionUpdater.stop();
						activity.timeCurrentView.setVisibility( View.VISIBLE);
					}
					if ( activity.progressSeekBar != null ) {
						activity.progressSeekBar.setProgress( 0 );
					}
					// A new track starts from zero, so the seek bar and the time text are reset
					// together.
					String text = "0:00";
					activity.setTimeText( text );
					break;
				case Stopped:
					// onStop clears progressSeekBar, so this case looks the seek bar up again
					// before resetting it.
					if ( activity.progressSeekBar == null ) {
						activity.progressSeekBar = (SeekBar) activity.findViewById( R.id.seekbar );
					}
					if ( activity.progressSeekBar != null ) {
						activity.progressSeekBar.setProgress( 0 );
					}
					String timeText = "0:00";
					activity.setTimeText( timeText );
					activity.updatePlayPauseButtons( false );
					if ( activity.positionUpdater != null  &&  activity.timeCurrentView != null ) {
						activity.positionUpdater.stop();
						int visibility = View.VISIBLE;
						activity.timeCurrentView.setVisibility( visibility);
					}
					String noTrack = activity.getString( R.string.no_track );
					// The title is blanked only when it is set and differs from the no-track text,
					// so a no-track message stays on screen after stopping.
					if ( activity.statusText != null  &&  !activity.statusText.equals( noTrack ) ) {
						String emptyText = "";
						activity.setTrackTitle( emptyText );
					}
					break;
				case Playing:
					activity.updateNowPlaying();
					activity.updatePlayPauseButtons( true );
					if ( activity.positionUpdater != null  &&  activity.timeCurrentView != null ) {
						activity.positionUpdater.stop();
						activity.timeCurrentView.setVisibility( View.VISIBLE);
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons( false );
					if ( activity.positionUpdater != null ) {
						activity.positionUpdater.start();
					}
					break;
				default:
					break;
				}
				// Every state, handled or not, ends with a redraw of the list so rows reflect the
				// service's new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals( action ) ) {
				// Both branches read the same extra, with 0 when it is missing; the seek bar moves
				// only while the activity still holds it, but the time text is updated either way.
				if ( activity.progressSeekBar != null ) {
					int defaultPosition = 0;
					int position = intent.getIntExtra( "com.Garvalix.CoranRadio.extra.SEEK_POSITION", defaultPosition );
					activity.progressSeekBar.setProgress( position );
					String timeText = TimeFormat.format( position );
					activity.setTimeText( timeText );
				}
				else {
					int defaultPosition = 0;
					int position = intent.getIntExtra( "com.Garvalix.CoranRadio.extra.SEEK_POSITION", defaultPosition );
					String timeText = TimeFormat.format( position );
					activity.setTimeText( timeText );
				}
			}
			else if ( "com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String text = intent.getStringExtra( "com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT" );
				// A null or empty text becomes the no-track string. Otherwise, when the service is
				// Stopped and the current title is set and is not the no-track text, the title is
				// blanked, as in the Stopped state case.
				if ( text == null  ||  text.length() == 0 ) {
					text = activity.getString( R.string.no_track );
				}
				else {
					if ( activity.audioService != null  &&  activity.audioService.getState() == PlayerState.Stopped ) {
						String noTrack = activity.getString( R.string.no_track );
						if ( activity.statusText != null  &&  !activity.statusText.equals( noTrack ) ) {
							text = "";
						}
					}
				}
				activity.setTrackTitle( text );
			}
			else if ( "com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals( action ) ) {
			}
			else if ( "com.Garvalix.CoranRadio.broadcast.ERROR".equals( action ) ) {
				String message = intent.getStringExtra( "com.Garvalix.CoranRadio.extra.ERROR_MESSAGE" );
				// A broadcast without a message leaves the current title unchanged.
				if ( message != null ) {
					activity.setTrackTitle( message );
				}
			}
		}
	}
}
