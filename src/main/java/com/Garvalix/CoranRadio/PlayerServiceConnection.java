package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and either hands the service this playlist or adopts
 * the service's own.
 */
final class PlayerServiceConnection implements ServiceConnection {

    final Radio124443 radio;

    PlayerServiceConnection(Radio124443 radio) {
        this.radio = radio;
    };

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioService; anything else throws
        // ClassCastException.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        Radio124443.access$3700();
        radio.refreshPlaybackDisplay();
        if (radio.audioService != null && radio.isPlayingThisPlaylist()) {
            if (radio.audioService.getState() == PlayerState.Paused) {
                Radio124443.access$6300(radio);
            }
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist current = radio.audioService.getPlaylist();
            // An empty service takes this playlist. An equivalent one replaces the local copy so
            // both share one instance. A different non-empty playlist is left in place.
            if (current == null || current.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.syncPlaylist();
                radio.audioService.configure(Radio124443.access$4400());
            } else if (radio.playlist.isEquivalent(current)) {
                // The adapter is repointed as well so the list shows the shared instance.
                radio.playlist = current;
                radio.audioService.syncPlaylist();
                radio.audioService.configure(Radio124443.access$4400());
                Radio124443.access$4400();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(current);
                }
            }
            Radio124443.access$4400();
            if (radio.firstLoad) {
                Radio124443.access$6900(radio);
                Radio124443.access$7000(radio);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        radio.serviceBound = false;
    }

}
