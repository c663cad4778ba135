/*
 * Connects the radio screen to the audio player service. On connect it stores the service, marks
 * the screen bound and refreshes the player UI. It starts the progress timer when the service is
 * paused on this playlist, then reconciles playlists. On first load it may start item 0.
 * Disconnect only clears bound.
 */
package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection124496
  implements ServiceConnection
{
  final Radio124496 radio;

  PlayerServiceConnection124496(Radio124496 paramRadio)
  {
    radio = paramRadio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
  {
    // The binder must be a ServiceBinder holding an AudioService, or the casts throw.
    radio.audioService = (AudioService)((ServiceBinder)paramIBinder).getService();
    radio.bound = true;
    radio.updatePlayerUi();
    // The timer is started only when the service is Paused on this screen's playlist.
    if ((radio.audioService != null) && (radio.isPlaylistActive()) && (radio.audioService.getState() == PlayerState.Paused)) {
      radio.progressTimer.start();
    }
    // With a null playlist this whole block is skipped, so initialLoad stays set for a later
    // connect.
    if ((radio.playlist != null) && (radio.audioService != null))
    {
      Playlist servicePlaylist = radio.audioService.getPlaylist();
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        // Take over the service's playlist when it belongs to this station
        if (radio.playlist.isSamePlaylist(servicePlaylist))
        {
          // Screen and service then share one Playlist object, so changes made through either are
          // seen by both.
          radio.playlist = servicePlaylist;
          radio.audioService.refresh();
          radio.audioService.setAutoResume(false);
          PlaylistAdapter playlistAdapter = (PlaylistAdapter)radio.getListAdapter();
          if (playlistAdapter != null) {
            // The adapter is switched to the same object so the list shows the service's entries.
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }
      }
      else
      {
        // An empty or null service playlist is replaced by the screen's; in both branches refresh
        // and setAutoResume(false) follow.
        radio.audioService.setPlaylist(radio.playlist);
        radio.audioService.refresh();
        radio.audioService.setAutoResume(false);
      }
      if (radio.initialLoad)
      {
        // The same auto-play rule as updateList.
        if (radio.audioService.isIdle() || (radio.audioService.isPaused() && !radio.isPlaylistActive())) {
          // Playback starts at item 0 only when the service is idle, or paused while this playlist
          // is not active.
          radio.playItem(0);
        }
        // Cleared whether or not playback started, so later connects never auto-play.
        radio.initialLoad = false;
      }
    }
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName paramComponentName)
  {
    // The audioService field keeps its last value; only bound is cleared.
    radio.bound = false;
  }
}
