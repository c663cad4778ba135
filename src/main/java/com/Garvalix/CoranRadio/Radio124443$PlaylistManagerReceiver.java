/*
 * Handles the playlist manager service's broadcasts for the radio screen. A loaded or expanded
 * playlist is taken from the manager's static current playlist, given the mode from
 * getPlaylistMode and repeat OFF, handed to the audio service and shown in the list. A failed load
 * triggers expandPlaylist instead, which starts the refresh spinner. In this receiver only a
 * loaded playlist is saved back, only PLAYLIST_EXPANDED and ERROR_EXPANDING stop the spinner, and
 * any other action, such as PLAYLIST_SAVED, does nothing.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124443$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio124443  radio;

	public Radio124443$PlaylistManagerReceiver(Radio124443 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Playlist tempPlaylist = null;
		String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.Radio124443.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// isCurrent is worked out before radio.playlist is replaced: it is true when the
			// service has no playlist yet or holds the same playlist as the old one, and false
			// while the service is null.
			boolean isCurrent = (radio.audioService != null)
					&& ((radio.audioService.getPlaylist() == null)
					|| radio.audioService.getPlaylist()
							.isSamePlaylist(radio.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			tempPlaylist = Radio124443_PlaylistManager
					.getCurrentPlaylist();
			// When the manager has no current playlist the broadcast is ignored and the old
			// playlist stays.
			if (tempPlaylist != null) {
				radio.playlist = tempPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				radio.updateServicePlaylist(radio.playlist);
				radio.updateList(radio.getListView());
				// savePlaylist puts the playlist back into the manager's static slot and asks the
				// service to write it to the JSON file.
				radio.savePlaylist();
				if (isCurrent) {
					radio.audioService
							.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
				radio.refreshPlaybackDisplay();
				// A paused player keeps its time display blinking after the reload.
				if ((radio.audioService != null)
						&& radio.isPlayingThisPlaylist()
						&& (radio.audioService.getState() == PlayerState.Paused)) {
					if (radio.positionTimer != null)
						radio.positionTimer.startBlinking();
				}
			}
		} else if ("com.Garvalix.CoranRadio.Radio124443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No saved copy could be used, so the playlist is rebuilt from the resource arrays.
			radio.expandPlaylist();
		} else if ("com.Garvalix.CoranRadio.Radio124443.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean isCurrent = (radio.audioService != null)
					&& ((radio.audioService.getPlaylist() == null)
					|| radio.audioService.getPlaylist()
							.isSamePlaylist(radio.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			tempPlaylist = Radio124443_PlaylistManager
					.getCurrentPlaylist();
			if (tempPlaylist != null) {
				radio.playlist = tempPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				radio.updateServicePlaylist(radio.playlist);
				radio.updateList(radio.getListView());
				if (isCurrent) {
					radio.audioService
							.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
			}
			// The spinner stops even when the manager returned no playlist.
			radio.hideRefreshProgress();
		} else if ("com.Garvalix.CoranRadio.Radio124443.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			String statusCode = intent
					.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
			if (statusCode != null) {
				// valueOf throws if the status is not a PlaylistStatus name; only ERROR_EXPANDING
				// stops the spinner, and says the playlist could not be expanded.
				PlaylistStatus status = PlaylistStatus
						.valueOf(statusCode);
				switch (status) {
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					Toast.makeText(radio, R.string.unable_to_expand_playlist,
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		}
	}
}
