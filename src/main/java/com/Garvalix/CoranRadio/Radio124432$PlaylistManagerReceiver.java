/*
 * Reacts to the playlist manager's broadcasts by installing the loaded or expanded playlist in the
 * activity. On LOADED and EXPANDED it takes Radio124432_PlaylistManager.getCurrentPlaylist() and
 * applies the repeat and playlist modes. It then lines the playlist up with the service's
 * playlist, redraws the list, and hands it to the service only when the service holds no playlist
 * or the same one. NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING ends the
 * refresh spinner with a toast. The activity registers the receiver in onStart and unregisters it
 * in onStop.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124432$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio124432 activity;

	public Radio124432$PlaylistManagerReceiver(Radio124432 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cleared in the LOADED and EXPANDED branches when the service must keep its own playlist.
		// It can only stay true when audioService is non-null, which the unguarded setPlaylist
		// calls below rely on.
		boolean updateService = true;
		String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {

			// Only update the service if it is free or already playing this playlist
			if (this.activity.audioService == null
					|| this.activity.audioService.getPlaylist() != null
					&& !this.activity.audioService.getPlaylist().isSamePlaylist(
							this.activity.playlist)) {
				updateService = false;
			}

			// getRepeatMode always returns OFF, so a loaded playlist starts with repeat off
			// whatever REPEAT_MODE was saved. The playlist mode comes from getPlaylistMode, which
			// checks the saved preference first.
			RepeatMode mode = Radio124432.getRepeatMode();
			PlaylistMode pm = this.activity.getPlaylistMode();
			Playlist loadedPlaylist = Radio124432_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(mode);
				this.activity.playlist.setPlaylistMode(pm);
				// Syncing first carries the service's current track index and player state into
				// the new playlist, before the list is redrawn and before setPlaylist replaces the
				// service's copy.
				this.activity.syncServicePlaylist(this.activity.playlist);

				this.activity.refreshList(this.activity.getListView());
				// Only the LOADED branch sends a SAVE request here; the EXPAND request from
				// expandPlaylist carries SAVE_AFTER_EXPANDING instead.
				this.activity.savePlaylist();

				if (updateService) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}

				Radio124432.isArtworkEnabled();
				Radio124432.isTimeEnabled();
				this.activity.updateNowPlaying();
				// A paused service playing this playlist gets its time blinking restarted, which
				// updateNowPlaying alone does not do.
				if (this.activity.audioService != null
						&& this.activity.isPlayingOwnPlaylist()
						&& this.activity.audioService.getState() == PlayerState.Paused) {
					this.activity.startTimeBlinking();
				}

				Radio124432.isAudioCacheEnabled();
			}
		} else if ("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// expandPlaylist seeds the manager with a playlist built without tracks, sends an
			// EXPAND request and shows the refresh spinner. The EXPANDED branch or an
			// ERROR_EXPANDING status hides the spinner again.
			this.activity.expandPlaylist();
		} else if ("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {

			// Same service check as the LOADED branch: the service keeps its playlist if it is
			// unbound or holds a different one.
			if (this.activity.audioService == null
					|| this.activity.audioService.getPlaylist() != null
					&& !this.activity.audioService.getPlaylist().isSamePlaylist(
							this.activity.playlist)) {
				updateService = false;
			}

			RepeatMode mode = Radio124432.getRepeatMode();
			PlaylistMode pm = this.activity.getPlaylistMode();
			Playlist loadedPlaylist = Radio124432_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(mode);
				this.activity.playlist.setPlaylistMode(pm);
				this.activity.syncServicePlaylist(this.activity.playlist);

				this.activity.refreshList(this.activity.getListView());

				if (updateService) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}

				Radio124432.isAudioCacheEnabled();
			}

			// Hidden even when getCurrentPlaylist returned null, so the spinner does not stay up
			// after an EXPANDED broadcast.
			this.activity.hideRefreshProgress();
		} else if ("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent
					.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
			// A missing STATUS extra makes the ERROR broadcast do nothing.
			if (status != null) {
				// valueOf throws IllegalArgumentException for an unknown status name. Only
				// ERROR_EXPANDING hides the spinner and says the playlist could not be expanded.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					this.activity.hideRefreshProgress();
					Toast.makeText(this.activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		}

	}
}
