package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124494$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio124494 activity;

	public Radio124494$PlaylistManagerReceiver(Radio124494 radioActivity) {
		this.activity = radioActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if ("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// If the service has no playlist or is playing the radio playlist,
			// then hand it the new data.
			boolean syncService = true;
			// && binds tighter than ||, so the sync is skipped when the service is unbound or
			// holds a different playlist. It is computed against the old playlist, before it is
			// replaced below.
			if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
					&& !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
				syncService = false;
			}

			// Repeat is always reset to OFF; shuffle follows getPlaylistMode.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = this.activity.getPlaylistMode();

    		Playlist temp = Radio124494_PlaylistManager.getCurrentPlaylist();
			if (temp != null) {

				// Apply the repeat and shuffle states.
				this.activity.playlist = temp;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);

				this.activity.syncServicePlaylist(this.activity.playlist);

				this.activity.updateList(this.activity.getListView());

				// Save the refreshed list in case the process is killed.
				this.activity.savePlaylist();
				
				// syncService true means audioService was non-null at the check above.
				if (syncService) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
		        	this.activity.audioService.refresh();
				}

				// If the service is playing music from the list, update the
				// playback indicators.

	        	this.activity.updatePlaybackUi();
	        			
	        	if (this.activity.audioService != null) {
	            	if (this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
	            		if (this.activity.positionTicker != null) {
		            		this.activity.positionTicker.start();
	            		}
	            	}    				
	        	}
			}
		} else if ("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// There is no playlist saved on the phone. Expand the playlist.
			this.activity.expandPlaylist();
		} else if ("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// If the service has no playlist or is playing the radio playlist,
			// then hand it the new data.
			boolean syncService = true;
			if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
					&& !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
				syncService = false;
			}

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = this.activity.getPlaylistMode();

    		Playlist temp = Radio124494_PlaylistManager.getCurrentPlaylist();
			if (temp != null) {

				// Apply the repeat and shuffle states.
				this.activity.playlist = temp;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setPlaylistMode(playlistMode);

				this.activity.syncServicePlaylist(this.activity.playlist);

				this.activity.updateList(this.activity.getListView());

				if (syncService) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
		        	this.activity.audioService.refresh();
				}
			}
			// Progress is hidden even when the manager returned no playlist.
			this.activity.hideProgress();
		} else if ("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws on an unknown status name; only ERROR_EXPANDING is acted on.
				PlaylistStatus notification = PlaylistStatus.valueOf(statusName);
				switch (notification) {
				case ERROR_EXPANDING:
		        	this.activity.hideProgress();
		        	Toast.makeText(this.activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
					break;

				default:
					break;
				}
			}
		}
	}
}
