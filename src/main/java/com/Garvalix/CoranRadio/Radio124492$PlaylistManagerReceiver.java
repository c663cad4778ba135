package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Applies the playlist manager's results to the activity. LOADED and EXPANDED take the playlist
 * from the manager's static holder, reset repeat to OFF and keep the current playlist mode.
 */
public class Radio124492$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio124492 activity;

	public Radio124492$PlaylistManagerReceiver(Radio124492 ctx) {
		super();
		activity = ctx;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the activity's playlist is replaced. It is also true when the
			// service has no playlist yet.
			boolean wasPlayingThisList = (activity.audioService != null)
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode mode = activity.getPlaylistMode();
			Playlist playlist = Radio124492_PlaylistManager.getCurrentPlaylist();
			// A null playlist from the manager leaves the current list as it is.
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);
				
				// Update the active playlist of the AudioService if needed, so that
				// when the user selects a track, that's the actual track they get:
				activity.applyPlaylistToService(activity.playlist);
				
				activity.updateList(activity.getListView());
				activity.savePlaylist();
				
				if (wasPlayingThisList) {
					// Make sure the new Playlist is set for the AudioService
					// so the user can automatically advance to the next track:
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				// Update the user interface:
				activity.updatePlaybackUi();
				
				// While this playlist is paused, the progress timer stays stopped after the UI
				// refresh.
				if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
					// We're paused. Let the progress timer know not to update itself:
					activity.startTimeBlinking();
				}
			}
		}
		else if ("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved playlist, so the tracks are expanded instead.
			activity.expandPlaylist();
		}
		else if ("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean wasPlayingThisList = (activity.audioService != null)
					&& (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode mode = activity.getPlaylistMode();
			Playlist playlist = Radio124492_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(mode);
				
				// Update the active playlist of the AudioService if needed, so that
				// when the user selects a track, that's the actual track they get:
				activity.applyPlaylistToService(activity.playlist);
				
				activity.updateList(activity.getListView());
				
				if (wasPlayingThisList) {
					// Make sure the new Playlist is set for the AudioService
					// so the user can automatically advance to the next track:
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when the manager returned no playlist.
			activity.hideProgress();
		}
		else if ("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.ERROR".equals(action)) {
			String text = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
			if (text != null) {
				// valueOf throws on an unknown status name; only ERROR_EXPANDING has an effect:
				// the spinner goes and the screen says it could not expand.
				PlaylistStatus status = PlaylistStatus.valueOf(text);
				switch(status) {
				case ERROR_EXPANDING:
					activity.hideProgress();
					Toast.makeText(activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		}
	}
}
