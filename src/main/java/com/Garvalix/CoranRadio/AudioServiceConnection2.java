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
     * serviceBound and both UI refreshes run before the null check below, so they happen even when
     * the binder yields no service.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        radio.setTimeWithLayoutFix();
        radio.refreshPlaybackUi();
        if (radio.audioService == null) {
            return;
        }
        // Resumes the service only when it is Paused and isPlayingPlaylist is true.
        if (radio.isPlayingPlaylist()) {
            PlayerState state = radio.audioService.getState();
            if (state == PlayerState.Paused) {
                radio.resumePlayback();
            }
        }
        if (radio.playlist == null || radio.audioService == null) {
            return;
        }
        Playlist serviceList = radio.audioService.getPlaylist();
        // A non-empty service playlist compatible with the local one replaces it, along with the
        // adapter's data. An incompatible one leaves both unchanged.
        if (serviceList != null && serviceList.size() != 0) {
            if (radio.playlist.isCompatibleWith(serviceList)) {
                radio.playlist = serviceList;
                radio.audioService.updatePlaylist();
                radio.audioService.setCacheItems(radio.getCacheItems());
                radio.getCacheItems();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(serviceList);
                }
            }
        } else {
            // A missing or empty service playlist is filled from the local one.
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.updatePlaylist();
            radio.audioService.setCacheItems(radio.getCacheItems());
        }
        radio.getCacheItems();
        // Runs only when firstLoad is set; this method does not clear it.
        if (radio.firstLoad) {
            radio.onCoverReceived();
            radio.updateTextSelectionMode();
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
