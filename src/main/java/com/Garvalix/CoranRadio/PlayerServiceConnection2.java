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
        // The binder must be a ServiceBinder, or this cast throws ClassCastException.
        this.radio.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.radio.serviceBound = true;
        Radio124494.syncState();
        this.radio.updatePlaybackUi();
        if(this.radio.audioService != null) {
            // A paused player is resumed only when it is playing this playlist.
            if(this.radio.isPlayingPlaylist()) {
                if(this.radio.audioService.getState() == PlayerState.Paused) {
                    Radio124494.resumePlayback(this.radio);
                }
            }
        }

        if(this.radio.playlist != null && this.radio.audioService != null) {
            Playlist servicePlaylist = this.radio.audioService.getPlaylist();
            // An absent or empty service playlist is filled from ours. A non-empty one that
            // differs wins and replaces ours and the adapter's.
            if(servicePlaylist == null || servicePlaylist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refresh();
                this.radio.audioService.setSoundType(Radio124494.getSoundType());
            }
            else if((this.radio.playlist.isDifferentFrom(servicePlaylist))) {
                this.radio.playlist = servicePlaylist;
                this.radio.audioService.refresh();
                this.radio.audioService.setSoundType(Radio124494.getSoundType());
                Radio124494.getSoundType();
                PlaylistAdapter adapter = (PlaylistAdapter) this.radio.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            Radio124494.getSoundType();
            // List and play state are restored only when listNeedsSync is set, and only after the
            // playlists agree.
            if(this.radio.listNeedsSync) {
                Radio124494.restoreListState(this.radio);
                Radio124494.restorePlayState(this.radio);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; audioService keeps its last reference.
        this.radio.serviceBound = false;
    }

    final Radio124494 radio;
}
