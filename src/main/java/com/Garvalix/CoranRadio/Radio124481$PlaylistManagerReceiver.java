/*
 * Installs the playlists that the playlist manager service reports into the activity and keeps the
 * audio service in step with them. On a LOADED or EXPANDED broadcast it takes the manager's static
 * current playlist, sets its repeat mode to OFF and applies the activity's playlist mode. It then
 * hands the playlist to the service through syncServicePlaylist and redraws the list. The LOADED
 * path also saves the playlist back and refreshes the now-playing display. NOT_LOADED falls back
 * to expanding the playlist from resource arrays, and an ERROR broadcast with ERROR_EXPANDING
 * stops the refresh spinner and shows a toast.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124481$PlaylistManagerReceiver
        extends BroadcastReceiver {

    /**
     * The activity whose playlist, list and service reference are replaced when a playlist
     * arrives.
     */
    final Radio124481 activity;

    public Radio124481$PlaylistManagerReceiver(Radio124481 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // playingTrack is worked out before activity.playlist is replaced below, so the
            // service's playlist is compared with the old playlist. It is also true when the
            // service holds no playlist yet.
            boolean playingTrack = false;
            if (activity.audioService != null) {
                Playlist currentPlaylist = activity.audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.isSamePlaylist(activity.playlist)) {
                    playingTrack = true;
                }
            }
            // A loaded playlist always starts with repeat off. The playlist mode comes from
            // getPlaylistMode, which prefers the saved PLAYLIST_MODE preference.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            // The manager shares its result through a static current playlist. A null result
            // leaves the activity's playlist and list as they were.
            Playlist loadedPlaylist = Radio124481_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Radio124481.syncServicePlaylist(activity, activity.playlist);
                activity.refreshList(activity.getListView());
                // Sets the new playlist as the manager's current playlist and starts a SAVE
                // request for the playlist file.
                activity.savePlaylistFile();
                if (playingTrack) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateNowPlaying();
                // If the service is paused on this playlist, the position ticker is restarted,
                // matching what the Paused state broadcast does.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    activity.positionTicker.start();
                }
            }
        } else if ("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved playlist to load, the playlist is built from the resource arrays
            // instead. expandPlaylist shows the loading indicator, and the EXPANDED branch below
            // hides it.
            activity.expandPlaylist();
        } else if ("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingTrack = false;
            if (activity.audioService != null) {
                Playlist currentPlaylist = activity.audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.isSamePlaylist(activity.playlist)) {
                    playingTrack = true;
                }
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist expandedPlaylist = Radio124481_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                Radio124481.syncServicePlaylist(activity, activity.playlist);
                activity.refreshList(activity.getListView());
                if (playingTrack) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The indicator is hidden even when the manager returned no playlist, so the refresh
            // action never stays spinning.
            activity.hideLoadingIndicator();
        } else if (!"com.Garvalix.CoranRadio.Radio124481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.Garvalix.CoranRadio.Radio124481.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // The STATUS extra must hold an exact PlaylistStatus constant name. Any status
                // other than ERROR_EXPANDING is ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        // Stop the loading indicator shown in the refresh action item
                        activity.hideLoadingIndicator();
                        Toast.makeText(activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
