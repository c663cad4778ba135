/*
 * Connects the activity to the playback service, then puts both on one playlist object and, on
 * first load, may start playback. The service is stored, marked bound and the now playing view
 * refreshed before any playlist syncing.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlayerServiceConnection implements ServiceConnection {
    AltPlayerServiceConnection(Radio124495 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.radio.bound = true;
        this.radio.updateNowPlaying();
        if(this.radio.audioService != null) {
            if(this.radio.isCurrentPlaylist()) {
                // The timer starts only when the service is paused on this activity's own
                // playlist.
                if(this.radio.audioService.getState() == PlayerState.Paused) {
                    this.radio.progressTimer.start();
                }
            }
        }

        if(this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // An empty or missing service playlist takes the activity's playlist, with auto resume
            // turned off.
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
                this.radio.audioService.setAutoResume(false);
            }
            else if((this.radio.playlist != servicePlaylist && this.radio.playlist.isSamePlaylist(servicePlaylist))) {
                this.radio.playlist = servicePlaylist;
                this.radio.audioService.refresh();
                this.radio.audioService.setAutoResume(false);
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            if(this.radio.initialLoad) {
                // The same auto-play rule as refreshListAdapter.
                if(this.radio.audioService.isIdle() || (this.radio.audioService.isPaused() && !this.radio.isCurrentPlaylist())) {
                    this.radio.playTrack(0);
                }
                // Cleared after the first check, so auto-play of track 0 happens at most once per
                // load.
                this.radio.initialLoad = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only bound is cleared; audioService keeps its last reference.
        this.radio.bound = false;
    }

    final Radio124495 radio;
}
