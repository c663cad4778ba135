package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackConnection implements ServiceConnection
{
    PlaybackConnection(Radio124437 radio)
    {
        this.radio = radio;
    }

    /**
     * Runs on bind. The service reference and flag are set before anything reads them.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
    	this.radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
    	this.radio.isBound = true;
        this.radio.updateNowPlaying();
        // The time blinks when this activity's own playlist is loaded and the player is paused.
        if(this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlayerState.Paused)
        	this.radio.progressTicker.startBlinking();
        if(this.radio.playlist != null && this.radio.audioService != null)
        {
            Playlist playlist = this.radio.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0)
            {
                // A non-empty service playlist with the same id replaces the activity's playlist
                // object. A different playlist leaves both untouched.
                if(this.radio.playlist.isSamePlaylist(playlist))
                {
                	this.radio.playlist = playlist;
                	this.radio.audioService.refresh();
                	this.radio.audioService.setAutoResume(false);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)this.radio.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
            	// An empty or missing service playlist receives the activity's playlist instead.
            	this.radio.audioService.setPlaylist(this.radio.playlist);
            	this.radio.audioService.refresh();
            	this.radio.audioService.setAutoResume(false);
            }
            // The pending first load runs only after the playlists are reconciled, with the same
            // auto-play rule as refreshList: track 0 when the service is stopped, or paused on
            // another playlist.
            if(this.radio.needsPlaylistSync)
            {
            	if(this.radio.audioService.isIdle() || (this.radio.audioService.isPaused() && !this.radio.isPlayingPlaylist()))
            		this.radio.playTrack(0);
            	this.radio.needsPlaylistSync = false;
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
    	// Only the flag changes. The audioService reference is kept.
    	this.radio.isBound = false;
    }

    private final Radio124437 radio;
}
