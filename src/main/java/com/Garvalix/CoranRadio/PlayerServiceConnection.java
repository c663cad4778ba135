/*
 * Connects a Radio124443 screen to the audio service and brings player and playlist into line. On
 * connect it stores the service, refreshes the playback display, and starts the position timer
 * blinking when this playlist is paused. It then either gives the screen's playlist to an empty
 * player or adopts the player's copy of the same playlist. On first load it may start track 0.
 * Disconnecting only clears serviceBound.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {

    final Radio124443 radio;

    PlayerServiceConnection(Radio124443 radio) {
        this.radio = radio;
    };

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        radio.refreshPlaybackDisplay();
        if (radio.audioService != null && radio.isPlayingThisPlaylist()) {
            if (radio.audioService.getState() == PlayerState.Paused) {
                radio.positionTimer.startBlinking();
            }
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist current = radio.audioService.getPlaylist();
            // An absent or empty player playlist receives this one, while a different non-empty
            // playlist stays untouched. Each branch refreshes the service and turns auto-resume
            // off.
            if (current == null || current.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refresh();
                radio.audioService.setAutoResume(false);
            } else if (radio.playlist.isSamePlaylist(current)) {
                // After this assignment the screen, the adapter and the player share one Playlist
                // instance.
                radio.playlist = current;
                radio.audioService.refresh();
                radio.audioService.setAutoResume(false);
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(current);
                }
            }
            // Unlike the paused check in PlaybackServiceConnection3, this rule uses isActive.
            // Track 0 starts when the player is idle, or active on another playlist.
            if (radio.firstLoad) {
                // The same auto-play rule as updateList.
                if (radio.audioService.isIdle() || (radio.audioService.isActive() && !radio.isPlayingThisPlaylist())) {
                    radio.playTrack(0);
                }
                // firstLoad is cleared even when nothing was started, so only the first connection
                // can auto-play.
                radio.firstLoad = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }

}
