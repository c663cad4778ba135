/*
 * Applies PlaylistManager results to the Radio124428 screen. A loaded or expanded playlist becomes
 * the screen's playlist, with repeat off and the screen's current mode, and the list is refreshed.
 * It is handed to the audio service only if the service had no playlist or held the one the screen
 * showed before. A failed load asks for an expansion instead, and expansion results and expansion
 * errors call hideRefreshProgress.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

//=============================================================================
/**
 * Handle PlaylistManager events.
 */
//=============================================================================
public
class Radio124428$PlaylistManagerReceiver
extends BroadcastReceiver
{
    /**
     * The screen whose playlist, list view and service this receiver reads and replaces.
     */
    final Radio124428   radio;
    
    //-----------------------------------------------------------------------------
    /**
     * Main constructor.
     * 
     * @param       radio           Reference to radio controller.
     */
    public
    Radio124428$PlaylistManagerReceiver(
        Radio124428       radio
    )
    {
        super();
        this.radio = radio;
    }
    
    //-----------------------------------------------------------------------------
    @Override
    public void
    onReceive(
        Context         context,
        Intent          intent
    )
    {
        String action = intent.getAction();
        if ( "com.Garvalix.CoranRadio.Radio124428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
        {
            // Computed before radio.playlist is replaced, so it compares the service's playlist
            // with the screen's old one; a service playing some other playlist keeps it.
            boolean syncPlaylists = ( (radio.audioService != null) &&
                                      ( radio.audioService.getPlaylist() == null ||
                                        radio.audioService.getPlaylist().isSamePlaylist(radio.playlist) ) );
            
            // Repeat is always reset to OFF on load; only the playlist mode carries over from the
            // screen.
            RepeatMode mode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.currentMode();
            Playlist loadedPlaylist = Radio124428_PlaylistManager.getCurrentPlaylist();
            // A null current playlist leaves everything as it was, with no save or refresh.
            if ( loadedPlaylist != null )
            {
                radio.playlist = loadedPlaylist;
                radio.playlist.setRepeatMode(mode);
                radio.playlist.setPlaylistMode(playlistMode);
                radio.syncPlaylist(radio.playlist);
                radio.updateListView(radio.getListView());
                
                // Save the new playlist.
                radio.savePlaylistToFile();
                if ( syncPlaylists )
                {
                    // syncPlaylists being true implies audioService was non-null when checked.
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
                // updateNowPlaying runs even when the service was not synced.
                radio.updateNowPlaying();

                // If this playlist is paused, the time blinks.
                if ( (radio.audioService != null) &&
                         radio.isPlayingPlaylist() &&
                         (radio.audioService.getState() == PlayerState.Paused) )
                {
                    if ( radio.progressTimer != null )
                    {
                        radio.progressTimer.start();
                    }
                }
            }
        }
        else if ( "com.Garvalix.CoranRadio.Radio124428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
        {
            // Couldn't load the saved playlist, so expand a fresh one.
            radio.expandPlaylist();
        }
        else if ( "com.Garvalix.CoranRadio.Radio124428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
        {
            // As on load, this is checked against the playlist the screen held before the
            // expansion result replaces it.
            boolean syncPlaylists = ( (radio.audioService != null) &&
                                      ( radio.audioService.getPlaylist() == null ||
                                        radio.audioService.getPlaylist().isSamePlaylist(radio.playlist) ) );
            RepeatMode mode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.currentMode();
            Playlist loadedPlaylist = Radio124428_PlaylistManager.getCurrentPlaylist();
            if ( loadedPlaylist != null )
            {
                // Unlike the loaded case, an expanded playlist is not saved to file here and the
                // now-playing view is not updated.
                radio.playlist = loadedPlaylist;
                radio.playlist.setRepeatMode(mode);
                radio.playlist.setPlaylistMode(playlistMode);
                radio.syncPlaylist(radio.playlist);
                radio.updateListView(radio.getListView());

                if ( syncPlaylists )
                {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
            }
            // Runs even when no playlist is available, so hideRefreshProgress is called after
            // every expansion broadcast.
            radio.hideRefreshProgress();
        }
        else if ( "com.Garvalix.CoranRadio.Radio124428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
        {
        }
        else if ( "com.Garvalix.CoranRadio.Radio124428.PlaylistManager.broadcast.ERROR".equals(action) )
        {
            // A missing STATUS extra ignores the error; an unknown status name makes valueOf
            // throw.
            String statusString = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
            if ( statusString != null )
            {
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch ( status )
                {
                // Only an expansion error ends the refresh progress; the screen says so.
                case ERROR_EXPANDING:
                    radio.hideRefreshProgress();
                    Toast.makeText(radio, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
                    break;

                // Other statuses are ignored, leaving any refresh progress shown.
                default:
                    break;
                }
            }
        }
    }
    
}
