/*
 * Applies the playlist manager's results to the owning activity. A loaded or expanded playlist
 * replaces the activity's playlist, keeps the activity's shuffle mode with repeat off, is handed
 * to the service and shown in the list. A load failure starts an expansion, and an expansion error
 * hides the spinner and shows a toast.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124433$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio124433 activity;

	public Radio124433$PlaylistManagerReceiver(
			Radio124433 radio) {
		super();
		activity = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Playlist updatedPlaylist;
		final String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action) == true) {
			// Decided before activity.playlist is replaced: true when the service has no playlist
			// or is playing the old one, so the service moves to the new playlist only when it is
			// not playing something else. Stays false without a bound service.
			boolean isPlaying = false;
			if (activity.audioService != null) {
				isPlaying = (activity
						.audioService.getPlaylist() == null ? true
						: activity.audioService
								.getPlaylist().isSamePlaylist(
										activity.playlist));
			}

			// Also read before the replacement, since getPlaylistMode can fall back to the current
			// playlist's mode.
			final PlaylistMode mode = activity.getPlaylistMode();
			// The manager hands over its result through a static current playlist, which
			// expandPlaylist and savePlaylist also set; on null the activity keeps its old list.
			updatedPlaylist = Radio124433_PlaylistManager
					.getCurrentPlaylist();
			if (updatedPlaylist != null) {

				activity.playlist = updatedPlaylist;
				activity.playlist.setRepeatMode(RepeatMode.OFF);
				activity.playlist.setPlaylistMode(mode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				// A loaded playlist is saved back at once; the expanded branch skips this because
				// expandPlaylist asks the manager to save after expanding.
				activity.savePlaylist();

				if (isPlaying == true) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updateUi();
				// When the service is paused on this playlist the progress timer restarts, as the
				// Paused broadcast would do.
				if (activity.audioService != null) {
					if (activity.isPlayingPlaylist() == true
							&& activity
									.audioService.getState() == PlayerState.Paused) {
						activity.startProgressTimer();
					}

				}
			}
		} else if ("com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action) == true) {
			// With no usable saved file, the playlist is rebuilt from the resource arrays.
			activity.expandPlaylist();
		} else if ("com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action) == true) {
			boolean isPlaying = false;
			if (activity.audioService != null) {
				isPlaying = (activity.audioService.getPlaylist() == null ? true
						: activity.audioService
								.getPlaylist().isSamePlaylist(
										activity.playlist));
			}

			final PlaylistMode mode = activity.getPlaylistMode();
			updatedPlaylist = Radio124433_PlaylistManager
					.getCurrentPlaylist();
			if (updatedPlaylist != null) {

				activity.playlist = updatedPlaylist;
				activity.playlist.setRepeatMode(RepeatMode.OFF);
				activity.playlist.setPlaylistMode(mode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());

				if (isPlaying == true) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Hidden even when no playlist came back, so the spinner does not outlast the
			// expansion.
			activity.hideRefreshProgress();
		} else if ("com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action) == true) {
		} else {
			if ("com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast.ERROR"
					.equals(action) == true) {
				final String statusText = intent
						.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws for an unknown status. Only ERROR_EXPANDING hides the
					// spinner, and it says the playlist could not be expanded.
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						Toast.makeText(activity, R.string.unable_to_expand_playlist,
								Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
