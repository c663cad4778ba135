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
        // A binder that is not a ServiceBinder throws ClassCastException here.
        this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.radio.bound = true;
        Radio124495.syncState();
        this.radio.updateNowPlaying();
        if(this.radio.audioService != null) {
            // Resumes a paused player only when it plays this playlist.
            if(this.radio.isCurrentPlaylist()) {
                if(this.radio.audioService.getState() == PlayerState.Paused) {
                    Radio124495.resumePlayback(this.radio);
                }
            }
        }

        if(this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // An empty or absent service playlist takes ours. A differing non-empty one replaces
            // ours and is pushed to the adapter.
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
                this.radio.audioService.setSoundType(Radio124495.getSoundType());
            }
            else if((this.radio.playlist.isDifferentFrom(servicePlaylist))) {
                this.radio.playlist = servicePlaylist;
                this.radio.audioService.refresh();
                this.radio.audioService.setSoundType(Radio124495.getSoundType());
                Radio124495.getSoundType();
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            Radio124495.getSoundType();
            // Saved list and play state are restored only on initialLoad, after the playlists are
            // settled.
            if(this.radio.initialLoad) {
                Radio124495.restoreListState(this.radio);
                Radio124495.restorePlayState(this.radio);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is reset; the stale audioService reference remains.
        this.radio.bound = false;
    }

    final Radio124495 radio;
}
