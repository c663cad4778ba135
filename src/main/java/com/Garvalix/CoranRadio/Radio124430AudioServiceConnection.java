package com.Garvalix.CoranRadio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Connect to the audio service. */
final class Radio124430AudioServiceConnection implements ServiceConnection {
    final Radio124430 radio;

    Radio124430AudioServiceConnection(Radio124430 radio) {
        this.radio = radio;
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// called when the connection is made.
        // We've bound to the service, cast the IBinder.
		radio.audioService = (AudioService) ((ServiceBinder)service).getService();
		radio.serviceBound = true;
        // initial state
		Radio124430.syncPlayerState();
        radio.updateNowPlaying();
        // check if audio service is paused while this playlist is playing.
        if (radio.audioService != null && radio.isPlayingPlaylist()) {
        	if (radio.audioService.getState() == PlayerState.Paused ) {
        		Radio124430.resumeIfPaused(radio);
        	}
        }
        // Sync playlist between activity and audio service.
        if (radio.playlist != null && radio.audioService != null) {
        	final Playlist servicePl = radio.audioService.getPlaylist();
        	// A null or empty service playlist is replaced by the activity's playlist, then
        	// committed.
        	if (servicePl == null || servicePl.size() == 0) {
	        	// Service reset so update with current activity.
        		radio.audioService.setPlaylist(radio.playlist);
	    		radio.audioService.commitPlaylist();
	    		radio.audioService.setPlaybackMode(Radio124430.getPlaybackSetting());
        	}
        	else {
        		// Service already running. Re-synch playlist with activity
        		if (radio.playlist.isDifferentFrom(servicePl)) {
        			// When both lists hold items and differ, the service's list wins for the
        			// activity and its adapter.
        			radio.playlist = servicePl;
					radio.audioService.commitPlaylist();
		    		radio.audioService.setPlaybackMode(Radio124430.getPlaybackSetting());
		    		Radio124430.getPlaybackSetting();
					// bind playlist to list adapter.
    				PlaylistAdapter padapter = (PlaylistAdapter)radio.getListAdapter();
    				if (padapter != null) {
    					padapter.setPlaylist(servicePl);
    				}
        		}
        	}
        	// refresh playback setting.
			Radio124430.getPlaybackSetting();
        	// restore list position on first load.
    		if (radio.initialSyncPending) {
    			// Runs only while initialSyncPending is set and the activity has a playlist;
    			// settings are applied before the position restore.
    			Radio124430.applyFirstLoadSettings(radio);
    	        Radio124430.restoreListPosition(radio);
    		}
        }
	}

	/**
	 * Only serviceBound is reset; the audioService field is left as it was.
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// called when the connection is lost.
		radio.serviceBound = false;
	}
}
