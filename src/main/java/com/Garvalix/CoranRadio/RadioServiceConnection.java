package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnection implements ServiceConnection {
  RadioServiceConnection(Radio124492 radio) {
    this.radio = radio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // Assumes the binder is a ServiceBinder; any other binder throws ClassCastException.
    radio.audioService = (AudioService)((ServiceBinder)service).getService();
    radio.serviceBound = true;
    Radio124492.access$3700();
    radio.updatePlaybackUi();
    // Resumes only when the service is paused on this activity's playlist.
    if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused)
      Radio124492.resumePlayback(radio);
    if (radio.playlist != null && radio.audioService != null) {
      Playlist svcPlaylist = radio.audioService.getPlaylist();
      // A non-empty service playlist replaces ours when isUpdatedBy says so, and the adapter
      // switches to it. A missing or empty one is filled from ours instead.
      if (svcPlaylist != null && svcPlaylist.size() != 0) {
        if (radio.playlist.isUpdatedBy(svcPlaylist)) {
          radio.playlist = svcPlaylist;
          radio.audioService.refreshPlaylist();
          radio.audioService.setPlaybackMode(Radio124492.getPlaybackMode());
          Radio124492.getPlaybackMode();
          PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
          if (adapter != null)
            adapter.setPlaylist(svcPlaylist);
        }
      } else {
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.refreshPlaylist();
        radio.audioService.setPlaybackMode(Radio124492.getPlaybackMode());
      }
      Radio124492.getPlaybackMode();
      // Saved list and playback state are restored only after the playlists are reconciled.
      if (radio.needsListRefresh) {
        Radio124492.restoreListState(radio);
        Radio124492.restorePlaybackState(radio);
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    radio.serviceBound = false;
  }

  final Radio124492 radio;
}
