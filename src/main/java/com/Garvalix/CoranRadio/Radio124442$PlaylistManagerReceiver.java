/*
 * Handles playlist-manager broadcasts by installing the manager's current playlist into the
 * activity and, when appropriate, into the audio service. PLAYLIST_LOADED and PLAYLIST_EXPANDED
 * both read Radio124442_PlaylistManager.getCurrentPlaylist(), force repeat to OFF, apply the
 * activity's playlist mode, hand the playlist to the service and refresh the list. LOADED
 * additionally saves the playlist and refreshes the now-playing display. PLAYLIST_NOT_LOADED
 * starts an expansion, which reports back as EXPANDED or as ERROR with ERROR_EXPANDING, and both
 * of those hide the refresh spinner.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** A receiver for broadcast events from the playlist manager. */
public class Radio124442$PlaylistManagerReceiver extends BroadcastReceiver {

    /** The parent activity that will handle the broadcasts. */
    final Radio124442 radio;

    /**
     * Creates a new PlaylistManagerReceiver.
     *
     * @param audioActivity
     *            the parent activity that will handle the broadcasts.
     */
    public Radio124442$PlaylistManagerReceiver(Radio124442 audioActivity) {
        super();
        this.radio = audioActivity;
    }

    /** Called when a broadcast has been received. */
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is evaluated before radio.playlist is replaced. It is true when the service is
            // bound and either has no playlist or holds a playlist that isSamePlaylist as the
            // activity's old one; a service playing some other playlist is left alone.
            boolean needsSync = radio.audioService != null &&
                    (radio.audioService.getPlaylist() == null ||
                            radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            // Repeat is reset to OFF on every load, whatever REPEAT_MODE value setRepeatMode
            // stored earlier.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist playlist = Radio124442_PlaylistManager.getCurrentPlaylist();
            // If the manager has no current playlist, the activity keeps its old one and nothing
            // else in this branch runs.
            if (playlist != null) {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);

                radio.syncServicePlaylist(radio.playlist);

                radio.refreshList(radio.getListView());
                // Sends a SAVE request, which publishes this playlist as the manager's current one
                // and persists it under the activity's playlist file name.
                radio.savePlaylist();

                // When needsSync is true, the service receives the playlist again after
                // syncServicePlaylist and is refreshed, so it follows the newly loaded playlist.
                if (needsSync) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }

                radio.updateNowPlaying();

                // The timer is only started when the service is bound, holds this playlist and is
                // Paused, matching the receiver rule that the timer runs only while paused.
                if (radio.audioService != null &&
                        radio.isPlayingPlaylist()) {
                    if (radio.audioService.getState() ==
                            PlayerState.Paused) {
                        if (radio.progressTimer != null) {
                            radio.progressTimer.start();
                        }
                    }
                }
            }
        } else if ("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // With no saved playlist, the activity rebuilds one from its track resources;
            // expandPlaylist also shows the refresh spinner.
            radio.expandPlaylist();
        } else if ("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean needsSync = radio.audioService != null &&
                    (radio.audioService.getPlaylist() == null ||
                            radio.audioService.getPlaylist().isSamePlaylist(radio.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist playlist = Radio124442_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                radio.playlist = playlist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);

                radio.syncServicePlaylist(radio.playlist);

                radio.refreshList(radio.getListView());
                if (needsSync) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refresh();
                }
            }
            // The spinner is hidden even when no playlist was produced.
            radio.hideRefreshProgress();
        } else if ("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
        } else if ("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent
                    .getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws for a STATUS value that is not a PlaylistStatus name. Only
                // ERROR_EXPANDING gets a reaction: the spinner is hidden and a toast is shown.
                PlaylistStatus playlistStatus = PlaylistStatus
                        .valueOf(status);
                switch (playlistStatus) {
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
