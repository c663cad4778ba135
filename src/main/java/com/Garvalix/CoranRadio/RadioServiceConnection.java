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
    radio.updatePlaybackUi();
    // The time blinks only when the service is paused on this activity's playlist.
    if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused)
      radio.startTimeBlinking();
    if (radio.playlist != null && radio.audioService != null) {
      Playlist svcPlaylist = radio.audioService.getPlaylist();
      // A non-empty service playlist of this station replaces ours, and the adapter
      // switches to it. A missing or empty one is filled from ours instead.
      if (svcPlaylist != null && svcPlaylist.size() != 0) {
        if (radio.playlist.isSamePlaylist(svcPlaylist)) {
          radio.playlist = svcPlaylist;
          radio.audioService.refresh();
          radio.audioService.setAutoResume(false);
          PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
          if (adapter != null)
            adapter.setPlaylist(svcPlaylist);
        }
      } else {
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.refresh();
        radio.audioService.setAutoResume(false);
      }
      // The first-load auto-play runs only after the playlists are reconciled.
      if (radio.startPlaybackOnLoad) {
        // The same auto-play rule as updateList: only when the service is idle.
        if (radio.audioService.isIdle()) {
          radio.playTrack(0);
        }
        radio.startPlaybackOnLoad = false;
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    radio.serviceBound = false;
  }

  final Radio124492 radio;
}
