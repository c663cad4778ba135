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
        radio.updatePlaybackUi();
        // check if audio service is paused while this playlist is playing: the time blinks.
        if (radio.audioService != null && radio.isPlaybackActive()) {
        	if (radio.audioService.getState() == PlayerState.Paused ) {
        		radio.progressTimer.start();
        	}
        }
        // Sync playlist between activity and audio service.
        if (radio.playlist != null && radio.audioService != null) {
        	final Playlist servicePl = radio.audioService.getPlaylist();
        	// A null or empty service playlist is replaced by the activity's playlist.
        	if (servicePl == null || servicePl.size() == 0) {
	        	// Service reset so update with current activity.
        		radio.audioService.setPlaylist(radio.playlist);
	    		radio.audioService.refresh();
	    		radio.audioService.setAutoResume(false);
        	}
        	else {
        		// Service already running. Re-synch playlist with activity
        		if (radio.playlist != servicePl && radio.playlist.isSamePlaylist(servicePl)) {
        			// Another instance of this playlist: the service's one wins for the activity and
        			// its adapter.
        			radio.playlist = servicePl;
					radio.audioService.refresh();
		    		radio.audioService.setAutoResume(false);
					// bind playlist to list adapter.
    				PlaylistAdapter padapter = (PlaylistAdapter)radio.getListAdapter();
    				if (padapter != null) {
    					padapter.setPlaylist(servicePl);
    				}
        		}
        	}
        	// first load: the same auto-play rule as updateListView.
    		if (radio.pendingAutoSeek) {
    			// Runs only while pendingAutoSeek is set and the activity has a playlist.
    			if (radio.audioService.isIdle() || (radio.audioService.isPaused() && !radio.isPlaybackActive())) {
    				radio.playTrack(0);
    			}
    	        radio.pendingAutoSeek = false;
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
