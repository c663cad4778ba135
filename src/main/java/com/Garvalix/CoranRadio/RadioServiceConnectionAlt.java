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
    Radio124493.access$3700();
    radio.updatePlaybackUi();
    // Resumes only when the service is paused on this activity's playlist.
    if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
      Radio124493.resumePlayback(radio);
    if (radio.playlist != null && radio.audioService != null) {
      Playlist playlist = radio.audioService.getPlaylist();
      // A missing or empty service playlist is filled from ours. A non-empty one replaces ours
      // when isUpdatedBy says so, and the adapter follows.
      if (playlist == null || playlist.size() == 0) {
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.refreshPlaylist();
        radio.audioService.setPlaybackMode(Radio124493.getPlaybackMode());
      } else
      if (radio.playlist.isUpdatedBy(playlist)) {
        radio.playlist = playlist;
        radio.audioService.refreshPlaylist();
        radio.audioService.setPlaybackMode(Radio124493.getPlaybackMode());
        Radio124493.getPlaybackMode();
        PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
        if (adapter != null)
          adapter.setPlaylist(playlist);
      }
      Radio124493.getPlaybackMode();
      // With initialSync set, saved list and playback state are restored after the playlists are
      // reconciled.
      if (radio.initialSync) {
        Radio124493.restoreListState(radio);
        Radio124493.restorePlaybackState(radio);
      }
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    radio.serviceBound = false;
  }

  final Radio124493 radio;
}
