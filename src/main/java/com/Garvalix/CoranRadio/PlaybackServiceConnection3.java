/*
 * Connects a Radio124478 screen to the audio service and brings player and playlist into line. On
 * connect it stores the service, refreshes the now-playing display, and restarts the progress
 * timer when this playlist is paused. It then either gives the screen's playlist to an empty
 * player or adopts the player's copy of the same playlist. While needsInitialSync is set, it may
 * start the first track. Disconnecting only clears serviceBound; audioService keeps its reference.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection3 implements ServiceConnection {

    final Radio124478 radio;

    PlaybackServiceConnection3(Radio124478 radio) {
        this.radio = radio;
    };

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        radio.updateNowPlaying();
        if (radio.audioService != null && radio.isPlayingPlaylist()) {
            if (radio.audioService.getState() == PlayerState.Paused) {
                radio.startProgressTimer();
            }
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist currentPlaylist = radio.audioService.getPlaylist();
            // An absent or empty player playlist receives this one. A different, non-empty
            // playlist is left as it is, so whatever the player holds is not replaced.
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setAutoResume(false);
            } else if (radio.playlist.isSamePlaylist(currentPlaylist)) {
                // Adopting the player's instance lets the screen and its adapter read the same
                // object the player updates. setAutoResume(false) follows in both branches.
                radio.playlist = currentPlaylist;
                radio.audioService.refresh();
                radio.audioService.setAutoResume(false);
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            // This check runs even when the player holds another playlist. Because && binds
            // tighter than ||, the condition reads as idle, or paused while not on this playlist.
            if (radio.needsInitialSync) {
                // The same auto-play rule as bindPlaylistAdapter.
                if (radio.audioService.isIdle() || radio.audioService.isPaused() && !radio.isPlayingPlaylist()) {
                    radio.playTrack(0);
                }
                // The flag is cleared whether or not playback started, so later reconnections
                // never start a track by themselves.
                radio.needsInitialSync = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }

}
