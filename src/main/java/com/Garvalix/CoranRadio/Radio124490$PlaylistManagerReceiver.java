package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Applies results from the playlist manager. LOADED and EXPANDED hand the new playlist over
 * through the manager's static slot.
 */
public class Radio124490$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio124490 activity;
	
	public Radio124490$PlaylistManagerReceiver(Radio124490 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// samePlaylist is computed before activity.playlist is replaced, so it compares against
		// the old list. It is also true when the service has no playlist.
		if ("com.Garvalix.CoranRadio.Radio124490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Determine whether the service is playing the tracks of the current playlist.
			boolean samePlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

			// A loaded playlist always gets repeat OFF and the mode from getPlaylistMode.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();

			// Use the loaded playlist ...
			Playlist currentPlaylist = Radio124490_PlaylistManager.getCurrentPlaylist();
			Playlist newPlaylist = currentPlaylist;
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				// If a service is active then match the loaded playlist
		    	// with the playlist currently playing in the service.
		    	if (activity.audioService != null && newPlaylist != null) {
		    		boolean syncService = true;
		    		Playlist currentServicePlaylist = activity.audioService.getPlaylist();
		    		if (currentServicePlaylist != null) {
		    			Playlist.checkState();
		    			// When the service holds a different playlist, it is synced only if the
		    			// two share tracks. The index is the service's own index when it points at
		    			// the service's current item in the new playlist. Otherwise the item is
		    			// searched by value, then by URL. -1 is left unapplied, because hasItem rejects it.
		    			if (!currentServicePlaylist.matches(activity.playlist)) {
		    				syncService = currentServicePlaylist.isSamePlaylist(newPlaylist);
		    				if (syncService) {
		    					// Use the current index from the playlist running in the service, or
		    					// find the service's current item in the loaded playlist.
		    					int currentIndex = currentServicePlaylist.getCurrentIndex();
		    					if (currentIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
		    						AudioItem serviceItem = activity.audioService.getCurrentItem();
		    						currentIndex = (serviceItem != null)? newPlaylist.indexOf(serviceItem): -1;
		    						if (currentIndex == -1) {
			    						currentIndex = (serviceItem != null)? newPlaylist.indexOfUri(serviceItem.getUri()): -1;
		    						}
		    					}
		    					if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
		    				}
		    			}
		    			// The player state is copied so the rows show playing or paused.
		    			if (syncService) newPlaylist.setPlayerState(activity.audioService.getState());
		    		}
	    		
		    		if (syncService) {
			    		activity.audioService.setPlaylist(newPlaylist);
			    		activity.audioService.refresh();
		    		}
		    	}
				
				// Display the loaded and updated playlist ...
				activity.refreshList(activity.getListView());
				
				// Save the playlist.
				activity.savePlaylist();
				
			    // If syncing to the player then set the playlist in the player.
				if (samePlaylist) {
					// samePlaylist implies a bound service, so no null check is needed here.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
		        activity.refreshPlaybackUi();
		        
				// While paused, the time display blinks.
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused)	{
					// Blink the time while the player is paused.
			        if (activity.progressTimer != null) activity.progressTimer.startBlinking();
				}
			}
		}
		else if ("com.Garvalix.CoranRadio.Radio124490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expand the playlist ...
			activity.expandPlaylist();
		}
		else if ("com.Garvalix.CoranRadio.Radio124490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Determine whether the service is playing the tracks of the current playlist.
			boolean samePlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();

			// Use the loaded playlist ...
			final Playlist currentPlaylist = Radio124490_PlaylistManager.getCurrentPlaylist();
			// The progress indicator is hidden after this block even when no playlist came back.
			Playlist newPlaylist = currentPlaylist;
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				// If a service is active then match the loaded playlist
		    	// with the playlist currently playing in the service.
		    	if (activity.audioService != null && newPlaylist != null) {
		    		boolean syncService = true;
		    		Playlist currentServicePlaylist = activity.audioService.getPlaylist();
		    		if (currentServicePlaylist != null) {
		    			Playlist.checkState();
		    			if (!currentServicePlaylist.matches(activity.playlist)) {
		    				syncService = currentServicePlaylist.isSamePlaylist(newPlaylist);
		    				if (syncService) {
		    					// Use the current index from the playlist running in the service, or
		    					// find the service's current item in the loaded playlist.
		    					int currentIndex = currentServicePlaylist.getCurrentIndex();
		    					if (currentIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
		    						AudioItem serviceItem = activity.audioService.getCurrentItem();
		    						currentIndex = (serviceItem != null)? newPlaylist.indexOf(serviceItem): -1;
		    						if (currentIndex == -1) {
			    						currentIndex = (serviceItem != null)? newPlaylist.indexOfUri(serviceItem.getUri()): -1;
		    						}
		    					}
		    					if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
		    				}
		    			}
		    			if (syncService) newPlaylist.setPlayerState(activity.audioService.getState());
		    		}
	    		
		    		if (syncService) {
			    		activity.audioService.setPlaylist(newPlaylist);
			    		activity.audioService.refresh();
		    		}
		    	}
				
				// Display the loaded and updated playlist ...
				activity.refreshList(activity.getListView());
				
			    // If syncing to the player then set the playlist in the player.
				if (samePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Hide the progress indicator.
	        activity.hideProgressAction();
		}
		else if ("com.Garvalix.CoranRadio.Radio124490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.Garvalix.CoranRadio.Radio124490.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the UI.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideProgressAction();
					Toast.makeText(activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
					break;
					
				default:
					break;
				}
			}
		}
	}
}
