/*
 * Reacts to the playlist manager service's broadcasts for the list activity. A loaded or expanded
 * playlist is taken from the manager's static current playlist, given the saved order and repeat
 * off, adopted as the activity's playlist, pushed to the audio service and shown in the list. A
 * load that fails triggers an expansion from resources instead. Expansion ends, by success or by
 * an expanding error, with the refresh progress hidden.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
   * @see BroadcastReceiver
   */
  public class Radio124495$PlaylistManagerReceiver extends BroadcastReceiver
  {
  	final Radio124495 radio;
  	public Radio124495$PlaylistManagerReceiver(Radio124495 radio)
  	{
  		super();
  		this.radio = radio;
  	}
  	
    @Override
    public void onReceive(Context context, Intent intent)
    {
			boolean changePlaylist = true;
    	String action = intent.getAction();
			
			if ("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
				// Reads as "no service, or the service holds a different playlist"; either way the
				// direct setPlaylist below is skipped, which also keeps it from running on a null
				// service.
				if (radio.audioService == null || radio.audioService.getPlaylist() != null && !radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))
					changePlaylist = false;
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before radio.playlist is replaced, so with no saved order the old
				// playlist's mode is used.
				PlaylistMode playlistOrder = radio.getPlaylistOrder();
				Playlist playlist = Radio124495_PlaylistManager
	    			.getCurrentPlaylist();
	    	// A null current playlist leaves the activity's playlist and list untouched.
	    	if (playlist != null)
	    	{
	    		radio.playlist = playlist;
	  			radio.playlist.setRepeatMode(repeatMode);
	  			radio.playlist.setPlaylistMode(playlistOrder);
	  			radio.syncServicePlaylist(radio.playlist);
					radio.refreshListAdapter(radio.getListView());
		    	// Only a loaded playlist is saved here; the expansion request itself asks the
		    	// manager to save after expanding.
		    	radio.savePlaylist();
		    	if (changePlaylist)
		    	{
		    	  radio.audioService.setPlaylist(radio.playlist);
		    	  radio.audioService.refresh();
		    	}
        	radio.updateNowPlaying();
        	// Starts the progress timer for a paused track, as the audio receiver does on a Paused
        	// broadcast.
        	if (radio.audioService != null && radio.isCurrentPlaylist() && radio.audioService.getState() == PlayerState.Paused)
          {
        		if (radio.progressTimer != null)
        			radio.progressTimer.start();
          }
		    }
	    }
			else if ("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
		  	// A failed load falls back to building the playlist from the array resources.
		  	radio.expandPlaylist();
	    }
			else if ("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
				if (radio.audioService == null || radio.audioService.getPlaylist() != null && !radio.audioService.getPlaylist().isSamePlaylist(radio.playlist))
					changePlaylist = false;
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistOrder = radio.getPlaylistOrder();
				Playlist playlist = Radio124495_PlaylistManager
	    			.getCurrentPlaylist();
	    	if (playlist != null)
	    	{
	    		radio.playlist = playlist;
	  			radio.playlist.setRepeatMode(repeatMode);
	  			radio.playlist.setPlaylistMode(playlistOrder);
	  			radio.syncServicePlaylist(radio.playlist);
					radio.refreshListAdapter(radio.getListView());
		    	if (changePlaylist)
		    	{
		    	  radio.audioService.setPlaylist(radio.playlist);
		    	  radio.audioService.refresh();
		    	}
		    }
				// Runs even when no playlist was returned, so the progress spinner never outlives
				// an expansion.
				radio.hideRefreshProgress();
	    }
			else if ("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
	    }
			else if ("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
			  	// valueOf throws on a status name that is no PlaylistStatus; only ERROR_EXPANDING
			  	// gets a response.
			  	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
			  	switch (playlistStatus)
			  	{
			  	case ERROR_EXPANDING:
			  		radio.hideRefreshProgress();
			  		Toast.makeText(radio, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			  		break;
			  	default:
			  	  break;
			  	}
				}
			}
    }
  }
