package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and either hands the service this playlist or adopts
 * the service's own.
 */
final class PlaybackServiceConnection3 implements ServiceConnection {

    final Radio124478 radio;

    PlaybackServiceConnection3(Radio124478 radio) {
        this.radio = radio;
    };

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioService; anything else throws
        // ClassCastException.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        Radio124478.access$3700();
        radio.updateNowPlaying();
        if (radio.audioService != null && radio.isPlayingPlaylist()) {
            if (radio.audioService.getState() == PlayerState.Paused) {
                Radio124478.access$6300(radio);
            }
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist currentPlaylist = radio.audioService.getPlaylist();
            // An empty service takes this playlist. An equivalent one replaces the local copy so
            // both share one instance. A different non-empty playlist is left in place.
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.syncPlaylist();
                radio.audioService.configure(Radio124478.access$4400());
            } else if (radio.playlist.isEquivalent(currentPlaylist)) {
                // The adapter is repointed as well so the list shows the shared instance.
                radio.playlist = currentPlaylist;
                radio.audioService.syncPlaylist();
                radio.audioService.configure(Radio124478.access$4400());
                Radio124478.access$4400();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            Radio124478.access$4400();
            if (radio.needsInitialSync) {
                Radio124478.access$6900(radio);
                Radio124478.access$7000(radio);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }

}
