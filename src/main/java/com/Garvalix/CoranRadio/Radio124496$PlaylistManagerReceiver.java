/*
 * Handles the playlist manager service's broadcasts for the radio activity. Loaded and expanded
 * results are read from the manager's static current playlist. Each result is given repeat mode
 * OFF and the activity's playlist mode, installed as the activity's playlist, passed to the audio
 * service and shown in the list. A load that found nothing starts an expansion instead. Saved
 * results need no action, and an expansion error hides the refresh spinner and shows a toast.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124496$PlaylistManagerReceiver extends BroadcastReceiver {
  final Radio124496 radio;

  public Radio124496$PlaylistManagerReceiver(Radio124496 radio) {
    super();
    this.radio = radio;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Stays 1 when the audio service is bound and its playlist is either null or the same as the
    // activity's current one, and becomes 0 otherwise. It is computed before the activity's
    // playlist is replaced. A value of 1 implies audioService is not null, which the later
    // setPlaylist call relies on.
    int matches = 1;
    String action = intent.getAction();
    if ("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action)) {
      if (this.radio.audioService == null || (this.radio.audioService.getPlaylist() != null && !this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist))) {
        matches = 0;
      }
      RepeatMode repeatMode = RepeatMode.OFF;
      PlaylistMode playlistMode = this.radio.getPlaylistMode();
      // The manager hands its result over through a static slot; null leaves the old playlist in
      // place.
      Playlist loadedPlaylist = Radio124496_PlaylistManager.getCurrentPlaylist();
      if (loadedPlaylist != null) {
        this.radio.playlist = loadedPlaylist;
        this.radio.playlist.setRepeatMode(repeatMode);
        this.radio.playlist.setPlaylistMode(playlistMode);
        this.radio.applyPlaylistToService(this.radio.playlist);
        this.radio.updateList(this.radio.getListView());
        // Only a loaded playlist is saved back here; the expansion request already asks the
        // manager to save after expanding.
        this.radio.savePlaylistState();
        // Sets the playlist again after applyPlaylistToService, which can return early, so a
        // service that held no playlist or the same one ends up holding the new object.
        if (matches != 0) {
          this.radio.audioService.setPlaylist(this.radio.playlist);
          this.radio.audioService.refresh();
        }
        this.radio.updatePlayerUi();
        if (this.radio.audioService != null
            && this.radio.isPlaylistActive()) {
          PlayerState playerState = this.radio.audioService.getState();
          // A paused player gets its progressTimer restarted, as the Paused state broadcast does.
          if (playerState == PlayerState.Paused
              && this.radio.progressTimer != null) {
            this.radio.progressTimer.start();
          }
        }
      }
    } else if ("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
      // With nothing stored to load, the playlist is built from the resource arrays through an
      // expansion.
      this.radio.expandPlaylist();
    } else if ("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
      if (this.radio.audioService == null || (this.radio.audioService.getPlaylist() != null && !this.radio.audioService.getPlaylist().isSamePlaylist(this.radio.playlist))) {
        matches = 0;
      }
      RepeatMode repeatMode = RepeatMode.OFF;
      PlaylistMode playlistMode = this.radio.getPlaylistMode();
      Playlist expandedPlaylist = Radio124496_PlaylistManager.getCurrentPlaylist();
      if (expandedPlaylist != null) {
        this.radio.playlist = expandedPlaylist;
        this.radio.playlist.setRepeatMode(repeatMode);
        this.radio.playlist.setPlaylistMode(playlistMode);
        this.radio.applyPlaylistToService(this.radio.playlist);
        this.radio.updateList(this.radio.getListView());
        if (matches != 0) {
          this.radio.audioService.setPlaylist(this.radio.playlist);
          this.radio.audioService.refresh();
        }
      }
      // Hidden even if no playlist came back, because this broadcast ends the expansion the
      // spinner was shown for.
      this.radio.hideRefreshProgress();
    } else if ("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
    } else if ("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
      String playlistStatus = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
      if (playlistStatus != null) {
        // STATUS holds a PlaylistStatus name; statuses other than ERROR_EXPANDING are ignored.
        PlaylistStatus playlistManagerStatus = PlaylistStatus.valueOf(playlistStatus);
        switch (playlistManagerStatus) {
          case ERROR_EXPANDING:
            this.radio.hideRefreshProgress();
            Toast.makeText(this.radio, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            break;
          default:
            break;
        }
      }
    }
  }
}
