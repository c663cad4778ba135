/*
 * Connects the activity to the playback service, then puts the activity and service on one
 * playlist object and may auto-start track 0 once. The service is stored, marked bound and the
 * playback view updated before the playlist sync.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {
    PlayerServiceConnection2(Radio124494 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.radio.serviceBound = true;
        this.radio.updatePlaybackUi();
        if(this.radio.audioService != null) {
            if(this.radio.isPlayingPlaylist()) {
                // positionTicker starts only when the service is paused on this activity's
                // playlist.
                if(this.radio.audioService.getState() == PlayerState.Paused) {
                    this.radio.positionTicker.start();
                }
            }
        }

        if(this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // A missing or empty service playlist receives the activity's playlist, with auto
            // resume off.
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

            if(this.radio.listNeedsSync) {
                // The same auto-play rule as updateList.
                if(this.radio.audioService.isIdle() || (this.radio.audioService.isActive() && !this.radio.isPlayingPlaylist())) {
                    this.radio.playTrack(0);
                }
                // Reset after one check, so auto-play of track 0 runs at most once per load.
                this.radio.listNeedsSync = false;
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only serviceBound is cleared; audioService keeps its old reference.
        this.radio.serviceBound = false;
    }

    final Radio124494 radio;
}
