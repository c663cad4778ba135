package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// AudioService connection handler for Radio124490.
final class AudioServiceConnection2 implements ServiceConnection {
    private final Radio124490 radio;

    AudioServiceConnection2(Radio124490 radio) {
        this.radio = radio;
    }

    /**
     * serviceBound and the UI refresh run before the null check below, so they happen even when
     * the binder yields no service.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        radio.refreshPlaybackUi();
        if (radio.audioService == null) {
            return;
        }
        // The time blinks when the service is Paused on this playlist.
        if (radio.isPlayingPlaylist()) {
            PlayerState state = radio.audioService.getState();
            if (state == PlayerState.Paused) {
                radio.progressTimer.startBlinking();
            }
        }
        if (radio.playlist == null || radio.audioService == null) {
            return;
        }
        Playlist serviceList = radio.audioService.getPlaylist();
        // A non-empty service playlist compatible with the local one replaces it, along with the
        // adapter's data. An incompatible one leaves both unchanged.
        if (serviceList != null && serviceList.size() != 0) {
            if (radio.playlist.isSamePlaylist(serviceList)) {
                radio.playlist = serviceList;
                radio.audioService.refresh();
                radio.audioService.setAutoResume(false);
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
        } else {
            // A missing or empty service playlist is filled from the local one.
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refresh();
            radio.audioService.setAutoResume(false);
        }
        // First load: the same auto-play rule as refreshList (idle, or paused on another playlist).
        if (radio.firstLoad) {
            if (radio.audioService.isIdle() || (radio.audioService.isPaused() && !radio.isPlayingPlaylist())) radio.playTrack(0);
            radio.firstLoad = false;
        }
    }

    /**
     * Only the flag is cleared; audioService keeps its last reference.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }
}
