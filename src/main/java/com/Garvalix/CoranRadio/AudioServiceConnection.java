/*
 * Handles binding to the audio service. On connect it stores the service, sets serviceBound and
 * calls updateNowPlaying. It then reconciles the activity's playlist with the one the service
 * holds, and may start a pending first track. A service with no playlist or an empty one is given
 * the activity's playlist. A service holding the same playlist gives its instance to the activity
 * and the list adapter, and a different non-empty playlist is left untouched. Disconnecting clears
 * only serviceBound and keeps the service reference.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection
{
    AudioServiceConnection(Radio124432 radio)
    {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
    	// The binder must be a ServiceBinder, or the cast throws.
    	this.radio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
    	this.radio.serviceBound = true;
    	Radio124432.isTimeEnabled();
        this.radio.updateNowPlaying();
        // Blinks the time only when this activity's own playlist is loaded and the player is
        // paused.
        if(this.radio.audioService != null && this.radio.isPlayingOwnPlaylist() && this.radio.audioService.getState() == PlayerState.Paused)
        	this.radio.startTimeBlinking();
        // With no activity playlist nothing is reconciled, and initialLoadPending stays set for a
        // later connection.
        if(this.radio.playlist != null && this.radio.audioService != null)
        {
            Playlist playlist = this.radio.audioService.getPlaylist();
            if(playlist != null && playlist.size() != 0)
            {
                if(this.radio.playlist.isSamePlaylist(playlist))
                {
                	// Adopting the service's own instance lets the activity and the adapter see
                	// the same object the service plays from.
                	this.radio.playlist = playlist;
                	this.radio.audioService.refresh();
                	this.radio.audioService.setAutoResume(Radio124432.isAudioCacheEnabled());
                    Radio124432.isAudioCacheEnabled();
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)this.radio.getListAdapter();
                    if(playlistadapter != null)
                        playlistadapter.setPlaylist(playlist);
                }
            } else
            {
            	this.radio.audioService.setPlaylist(this.radio.playlist);
            	this.radio.audioService.refresh();
            	this.radio.audioService.setAutoResume(Radio124432.isAudioCacheEnabled());
            }
            Radio124432.isAudioCacheEnabled();
            // The pending first load runs only after the playlists are reconciled, by refreshList's
            // rule: only a free (idle) player starts track 0.
            if(this.radio.initialLoadPending)
            {
            	if(this.radio.audioService.isIdle())
            		this.radio.playTrack(0);
            	// The flag is cleared even when the player is busy, so the first load is tried
            	// once and not retried.
            	this.radio.initialLoadPending = false;
            }
        }
    }

    public final void onServiceDisconnected(ComponentName componentname)
    {
    	this.radio.serviceBound = false;
    }

    private final Radio124432 radio;
}
