/*
 * Connects the Radio124433 activity to its AudioService. On connect it stores the service, marks
 * it bound, refreshes the UI and restarts the progress timer for a paused playlist. It then
 * reconciles the two playlists: an equivalent service copy replaces the activity's and goes to the
 * adapter, while an empty or absent service playlist is replaced by the activity's. On a first
 * start, it then may play track 0.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Radio124433 radio;
    PlaybackServiceConnection(final Radio124433 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        this.radio.audioService = (AudioService)((ServiceBinder)service).getService();
        this.radio.serviceBound = true;

        this.radio.updateUi();

        if (this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlayerState.Paused) {
            this.radio.startProgressTimer();
        }

        if (this.radio.playlist != null) {
            if (this.radio.audioService != null) {
                final Playlist playlist = this.radio.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // The swap happens only for a distinct object that isSamePlaylist accepts. The
                    // same object or an unrelated playlist is left untouched, with no refresh.
                    if (this.radio.playlist != playlist && this.radio.playlist.isSamePlaylist(playlist)) {
                        this.radio.playlist = playlist;
                        this.radio.audioService.refresh();
                        this.radio.audioService.setAutoResume(false);
                        final PlaylistAdapter pla = (PlaylistAdapter)this.radio.getListAdapter();
                        if (pla != null) pla.setPlaylist(playlist);
                    }
                } else {
                    // With no usable playlist in the service, the activity's is installed. The
                    // service is refreshed and auto-resume turned off, as in the swap above.
                    this.radio.audioService.setPlaylist(this.radio.playlist);
                    this.radio.audioService.refresh();
                    this.radio.audioService.setAutoResume(false);
                }
                // These first-start steps run only after the two playlists have been reconciled,
                // with updateListAdapter's auto-play rule.
                if (this.radio.firstStart) {
                    // Track 0 plays when the service is idle, or paused while isPlayingPlaylist is
                    // false.
                    if (this.radio.audioService.isIdle()
                            || (this.radio.audioService.isPaused() && !this.radio.isPlayingPlaylist())) {
                        this.radio.playTrack(0);
                    }
                    // Cleared whether or not a track was started, so a later reconnect skips this
                    // unless the flag is set again.
                    this.radio.firstStart = false;
                }
            }
        }
    }

    public final void onServiceDisconnected(final ComponentName name) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        this.radio.serviceBound = false;
    }
}
