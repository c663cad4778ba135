/*
 * Reacts to the results the playlist manager service broadcasts for the activity. A loaded or
 * expanded playlist is taken from the manager's static current playlist. It gets the activity's
 * playlist mode with repeat OFF, is synced to the audio service and bound to the list. If the
 * service had no playlist or the same one, it is handed to the service and refreshed. A failed
 * load starts an expansion from resources, and an expansion error hides the spinner and shows a
 * toast.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124478$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * The activity whose playlist, service reference and helpers this receiver updates; the
	 * constructor sets it once.
	 */
	final Radio124478 radio;

	public Radio124478$PlaylistManagerReceiver(Radio124478 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Check the matches clause before we overwrite our playlist, because
			// the service holds onto the same playlist object we do.
			boolean matches = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));

			// Repeat is reset to OFF on every load, and the playlist mode comes from
			// getPlaylistMode, which prefers the saved preference.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode mode = radio.getPlaylistMode();

			// The manager passes the playlist through its static current playlist, not the intent;
			// null leaves the activity unchanged.
			Playlist temp = Radio124478_PlaylistManager.getCurrentPlaylist();
			if (temp != null) {
				radio.playlist = temp;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(mode);

				// syncPlaylist may copy the service's current index and player state into the new
				// playlist and hand it to the service, before the list adapter is bound.
				radio.syncPlaylist(radio.playlist);

				radio.bindPlaylistAdapter(radio.getListView());

				// Writes the loaded playlist back through the manager's SAVE action.
				radio.savePlaylist();

				// matches was computed before radio.playlist was replaced; when true the service
				// gets the new object and refreshes.
				if (matches) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}

				radio.updateNowPlaying();

				// A service paused on this playlist gets the blinking time back.
				if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
					radio.startProgressTimer();
				}
			}
		}  else if ("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing could be loaded, so the playlist is rebuilt from the resource arrays; the
			// manager answers with PLAYLIST_EXPANDED or ERROR.
			radio.expandPlaylist();
		}  else if ("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same steps as a load but without savePlaylist, because expandPlaylist asks the
			// manager to save after expanding.
			boolean matches = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode mode = radio.getPlaylistMode();

			Playlist temp = Radio124478_PlaylistManager.getCurrentPlaylist();
			if (temp != null) {
				radio.playlist = temp;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(mode);

				radio.syncPlaylist(radio.playlist);

				radio.bindPlaylistAdapter(radio.getListView());

				if (matches) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refresh();
				}
			}
			// The spinner that expandPlaylist started is hidden even when no playlist was handed
			// over.
			radio.hideProgress();
		}  else if ("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}  else if ("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws if the status is not a PlaylistStatus name. Only ERROR_EXPANDING
				// hides the spinner, and says the playlist could not be expanded.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					radio.hideProgress();
					Toast.makeText(radio, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		}
	}
}
