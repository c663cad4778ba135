/*
 * Applies the playlist manager service's results to the activity. When a playlist has been loaded
 * or expanded, the manager's static current playlist replaces the activity's list. It then gets
 * repeat off and the activity's playlist mode, is handed to the audio service and is shown in the
 * list. A failed load falls back to an expansion, and an expansion error hides the refresh
 * progress and shows a toast. The playlist comes from the manager's static state, not from the
 * intent, so the manager must set it before broadcasting.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Toast;

public class Radio124483$PlaylistManagerReceiver 
extends BroadcastReceiver 
{
	final Radio124483 activity;

	public Radio124483$PlaylistManagerReceiver( Radio124483 activity ) {
		super();
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
			Radio124483 theActivity = activity;
			// serviceOwnsList is worked out against the old playlist, before it is replaced. It is
			// true when the service has no list or holds the same one; without a service it stays
			// false, which keeps the audioService calls below from running on null.
			boolean hasService = theActivity.audioService != null;
			boolean serviceOwnsList = false;
			if ( hasService ) {
				Playlist s = theActivity.audioService.getPlaylist();
				serviceOwnsList = s == null  ||  s.isSamePlaylist( theActivity.playlist );
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = theActivity.getPlaylistMode();
			// A null result leaves the activity's playlist, its list view and the service
			// untouched.
			Playlist receivedPlaylist = Radio124483_PlaylistManager.getCurrentPlaylist();
			if ( receivedPlaylist != null ) {
				theActivity.playlist = receivedPlaylist;
				theActivity.playlist.setRepeatMode( repeatMode );
				theActivity.playlist.setPlaylistMode( playlistMode );
				// syncServicePlaylist carries the service's current track and player state into
				// the new list before the adapter shows it.
				theActivity.syncServicePlaylist( theActivity.playlist );
				ListView listView = theActivity.getListView();
				theActivity.updateListAdapter( listView );
				// Only the loaded case writes the list back here; expandPlaylist already asks the
				// manager to save after expanding.
				theActivity.savePlaylist();
				if ( serviceOwnsList ) {
					// When the service had no list or the same one, the new list is set on the
					// service again and the service is refreshed.
					theActivity.audioService.setPlaylist( theActivity.playlist );
					theActivity.audioService.refresh();
				}
				theActivity.updateNowPlaying();
				// A paused service on this list restarts the position updater, as the Paused state
				// broadcast does.
				if ( theActivity.audioService != null  &&  theActivity.isPlayingThisPlaylist() ) {
					if ( theActivity.audioService.getState() == PlayerState.Paused ) {
						if ( theActivity.positionUpdater != null ) {
							theActivity.positionUpdater.start();
						}
					}
				}
			}
		}
		else if ( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
			// When nothing could be loaded, the list is rebuilt from the resource arrays;
			// expandPlaylist also shows the refresh progress.
			activity.expandPlaylist();
		}
		else if ( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
			Radio124483 theActivity = activity;
			boolean hasService = theActivity.audioService != null;
			boolean serviceOwnsList = false;
			if ( hasService ) {
				Playlist s = theActivity.audioService.getPlaylist();
				serviceOwnsList = s == null  ||  s.isSamePlaylist( theActivity.playlist );
			}
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = theActivity.getPlaylistMode();
			Playlist receivedPlaylist = Radio124483_PlaylistManager.getCurrentPlaylist();
			if ( receivedPlaylist != null ) {
				theActivity.playlist = receivedPlaylist;
				theActivity.playlist.setRepeatMode( repeatMode );
				theActivity.playlist.setPlaylistMode( playlistMode );
				theActivity.syncServicePlaylist( theActivity.playlist );
				ListView listView = theActivity.getListView();
				theActivity.updateListAdapter( listView );
				if ( serviceOwnsList ) {
					theActivity.audioService.setPlaylist( theActivity.playlist );
					theActivity.audioService.refresh();
				}
			}
			// The progress is hidden whether or not a playlist came back, so the refresh item
			// stops spinning after every expansion broadcast.
			theActivity.hideRefreshProgress();
		}
		else if ( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
		}
		else if ( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.ERROR".equals( action ) ) {
			String stateName = intent.getStringExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS" );
			if ( stateName != null ) {
				// valueOf throws IllegalArgumentException for a status name that is not a
				// PlaylistStatus; statuses other than ERROR_EXPANDING are ignored.
				PlaylistStatus status = PlaylistStatus.valueOf( stateName );
				switch ( status ) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					Toast.makeText( activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
					break;
				default:
					break;
				}
			}
		}
	}
}
