/*
 * Reacts to the playlist manager's broadcasts for the radio screen. A loaded or expanded playlist
 * is taken from Radio124427_PlaylistManager's static current playlist, given repeat off and the
 * saved order, installed as the activity's playlist, pushed to the audio service and shown in the
 * list. A failed load starts an expansion instead. The flag that decides whether the service
 * receives the new playlist is computed before activity.playlist is replaced, because afterwards
 * the comparison would be made against the new object. Expansion results and expansion errors also
 * end the refresh progress in the action bar.
 */
package com.Garvalix.CoranRadio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Radio124427$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio124427 activity;
    
    public Radio124427$PlaylistManagerReceiver(final Radio124427 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service is updated only if it holds no playlist or one that isSamePlaylist
            // accepts against the screen's current playlist, so playback of some other playlist is
            // left alone.
            final boolean updateService = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            final RepeatMode off = RepeatMode.OFF;
            final PlaylistMode playlistOrder = this.activity.getPlaylistOrder();
            // The manager passes its result through a static field rather than the intent; null
            // means nothing usable came back and the broadcast is otherwise ignored.
            final Playlist loaded = Radio124427_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
                this.activity.playlist = loaded;
                this.activity.playlist.setRepeatMode(off);
                this.activity.playlist.setPlaylistMode(playlistOrder);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                // Only the load path saves here; the expand path does not, because expandPlaylist
                // asks the manager to save after expanding.
                this.activity.savePlaylist();
                if (updateService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                this.activity.updateNowPlaying();
                // A load while the service is paused on this playlist shows the same blinking time
                // as a Paused broadcast would.
                if (this.activity.audioService != null && this.activity.isPlaylistActive() && this.activity.audioService.getState() == PlayerState.Paused) {
                    if (this.activity.progressTicker != null) {
                        this.activity.progressTicker.startBlinking();
                    }
                }
            }
        }
        else {
            if ("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt from the track
                // resources.
                this.activity.expandPlaylist();
                return;
            }
            if ("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean updateService2 = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
                final RepeatMode off2 = RepeatMode.OFF;
                final PlaylistMode playlistOrder2 = this.activity.getPlaylistOrder();
                final Playlist expanded = Radio124427_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    this.activity.playlist = expanded;
                    this.activity.playlist.setRepeatMode(off2);
                    this.activity.playlist.setPlaylistMode(playlistOrder2);
                    this.activity.syncServicePlaylist(this.activity.playlist);
                    this.activity.refreshList(this.activity.getListView());
                    if (updateService2) {
                        this.activity.audioService.setPlaylist(this.activity.playlist);
                        this.activity.audioService.refresh();
                    }
                }
                // Progress is hidden even when no expanded playlist was available.
                this.activity.hideRefreshProgress();
                return;
            }
            if ("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws for a STATUS name PlaylistStatus does not define; of the
                    // statuses, only ERROR_EXPANDING gives feedback, by ending the progress and
                    // showing a long toast.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            this.activity.hideRefreshProgress();
                            Toast.makeText(this.activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
