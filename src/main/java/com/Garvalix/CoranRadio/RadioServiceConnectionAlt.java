package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioServiceConnectionAlt implements ServiceConnection {

  RadioServiceConnectionAlt(Radio124493 radio) {
    this.radio = radio;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // Assumes the binder is a ServiceBinder; any other binder throws ClassCastException.
    radio.audioService = (AudioService)((ServiceBinder)service).getService();
    radio.serviceBound = true;
    radio.updatePlaybackUi();
    // The time blinks only when the service is paused on this activity's playlist.
    if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
      radio.playbackController.startBlinking();
    if (radio.playlist != null && radio.audioService != null) {
      Playlist playlist = radio.audioService.getPlaylist();
      // A missing or empty service playlist is filled from ours. A non-empty one of this station
      // replaces ours, and the adapter follows.
      if (playlist == null || playlist.size() == 0) {
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.refresh();
        radio.audioService.setAutoResume(false);
      } else
      if (radio.playlist.isSamePlaylist(playlist)) {
        radio.playlist = playlist;
        radio.audioService.refresh();
        radio.audioService.setAutoResume(false);
        PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }
      // With initialSync set, the first-load auto-play runs after the playlists are reconciled,
      // by the same rule as updateList: only when the service is idle.
      if (radio.initialSync) {
        if (radio.audioService.isIdle()) {
          radio.playTrack(0);
        }
        radio.initialSync = false;
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    radio.serviceBound = false;
  }

  final Radio124493 radio;
}
