/*
 * Applies the playlist manager service's broadcasts to the activity. A loaded or expanded playlist
 * is read from Radio124437_PlaylistManager's static current-playlist holder rather than from the
 * intent. It replaces activity.playlist with repeat mode OFF and the activity's playlist mode,
 * then the list is redrawn. If the service was already playing this list, the service gets the new
 * object too. A not-loaded result starts an expansion, and expansion errors hide the refresh
 * progress and show a toast.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** 
 * Listen for updates from the playlist manager
 */
public class Radio124437$PlaylistManagerReceiver extends BroadcastReceiver
{
	/**
	 * Set once in the constructor; every branch below reads or replaces this activity's state.
	 */
	final Radio124437 activity;

	public Radio124437$PlaylistManagerReceiver(Radio124437 radio_124399)
	{
        super();
		
		activity = radio_124399;
	}

	@Override
    	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        	{
				// Counts as the current playlist when the service is bound and either holds no
				// playlist or holds the same one as the activity. This is checked before
				// activity.playlist is replaced.
				boolean isCurrentPlaylist = false;
				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = true;
					if (activity.audioService.getPlaylist() != null)
					{
						isPlayingPlaylist = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
					}
					if (isPlayingPlaylist)
					{
						isCurrentPlaylist = true;
					}
				}

				// Repeat mode is reset to OFF on every load, while the playlist mode comes from
				// getPlaylistMode, which reads the saved preference first.
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist loadedPlaylist = Radio124437_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
					{
						// replace the current playlist with the loaded one
						activity.playlist = loadedPlaylist;
						activity.playlist.setRepeatMode(repeatMode);
						activity.playlist.setPlaylistMode(playlistMode);
						// Runs before the list is redrawn, so the service can carry its playing
						// index over into the new object.
						activity.syncServicePlaylist(activity.playlist);

						activity.refreshList(activity.getListView());
						
						// Writes the loaded playlist back through the manager; the expanded branch
						// below leaves this out.
						activity.savePlaylist();

						if (isCurrentPlaylist)
						{
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
						}
						
						// After updateNowPlaying, a paused service restarts the ticker's blinking
						// so the paused time keeps flashing.
						activity.updateNowPlaying();
						
						if (activity.audioService != null)
						{
							if (activity.isPlayingPlaylist())
							{
								PlayerState state = activity.audioService.getState();
								if (state == PlayerState.Paused)
								{
									if (activity.progressTicker != null)
									{
										activity.progressTicker.startBlinking();
									}
								}
							}
						}
					}
        	}
			else if ("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so one is built again from the resource
				// arrays; its result comes back as PLAYLIST_EXPANDED or ERROR.
				activity.expandPlaylist();
			}
			else if ("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        	{
				boolean isCurrentPlaylist = false;
				if (activity.audioService != null)
				{
					boolean isPlayingPlaylist = true;
					if (activity.audioService.getPlaylist() != null)
					{
						isPlayingPlaylist = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
					}
					if (isPlayingPlaylist)
					{
						isCurrentPlaylist = true;
					}
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist loadedPlaylist = Radio124437_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
					{
						// replace the current playlist with the expanded one
						activity.playlist = loadedPlaylist;
						activity.playlist.setRepeatMode(repeatMode);
						activity.playlist.setPlaylistMode(playlistMode);
						activity.syncServicePlaylist(activity.playlist);

						activity.refreshList(activity.getListView());

						if (isCurrentPlaylist)
						{
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
						}
					}

					// Runs even when the holder is empty, so the refresh spinner always stops once
					// expansion ends.
					activity.hideRefreshProgress();		
	        	}
			else if ("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{	
			}
			else if ("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must name a PlaylistStatus constant exactly, or valueOf
					// throws; only ERROR_EXPANDING has a case.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							activity.hideRefreshProgress();		
							Toast.makeText(activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
							break;
						}
					}
				}
			}
		}
}
