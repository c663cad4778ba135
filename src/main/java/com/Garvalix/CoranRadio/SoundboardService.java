/*
 * An AudioService variant for short sound clips. Its playback hooks do nothing, its stream and
 * sound kinds are fixed, and it uses its own set of action strings. onStartCommand turns each
 * action into a call to a base-class method. A PLAY that arrives while a clip is playing restarts
 * that clip from the beginning.
 */
package com.Garvalix.CoranRadio;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    protected final void onPlayStarted() {
        
    }

    @Override
    protected final void onPlayPaused() {
        
    }

    @Override
    protected final void onPlayStopped() {
        
    }

    @Override
    protected final void onPlayFinished() {
        
    }

    @Override
    protected final void onTrackChanged(String file) {
        
    }

    @Override
    protected final void onTrackProgress(String file, long progress) {
        
    }

    @Override
    final int getStreamKind() {
    	return 1;
    }

    @Override
    final int getSoundKind() {
        return 2;
    }
    
    @Override
    final void updateFocusState() {
    	// Request audio focus unless it is already held
    	if(focusState != FocusState.Focused) {
    		if(audioFocusHelper != null && audioFocusHelper.requestFocus(3)) {
    			focusState = FocusState.Focused;
    		}
    	}
    	
    }
    
    @Override
    public final String getPlayAction() {
        // These action strings must match the ones onStartCommand compares against; changing one
        // without the other stops that action from working.
        return "com.Garvalix.CoranRadio.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.Garvalix.CoranRadio.soundboard.action.PAUSE";        
    }

    @Override
    public final String getStopAction() {
        return "com.Garvalix.CoranRadio.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.Garvalix.CoranRadio.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.Garvalix.CoranRadio.soundboard.action.REWIND";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state becomes Playing and the notification is updated before the player starts, so
        // the notification already shows the playing text.
        setState(PlayerState.Playing);
        
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");

        startPlayer();
    }

	@Override
	final void play(Intent intent) {
		// The clip is rewound to 0 only when it is already playing and the player supports
		// SEEK_TO. The base play then handles the intent either way.
		if(this.state == PlayerState.Playing &&
				this.player != null &&
				this.player.supports(PlayerCapability.SEEK_TO)) {
			this.player.seekTo(0);
		}
		
		super.play(intent);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if(intent != null) {
            action = intent.getAction();

            // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter method, only these literal
            // strings. An unknown or null action does nothing.
            if ("com.Garvalix.CoranRadio.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }
            else if ("com.Garvalix.CoranRadio.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else if("com.Garvalix.CoranRadio.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if("com.Garvalix.CoranRadio.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if("com.Garvalix.CoranRadio.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if("com.Garvalix.CoranRadio.soundboard.action.URL".equals(action)) {
            	playUrl(intent);
            }
            else if("com.Garvalix.CoranRadio.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            	pauseIfPlaying();
            }
            else if("com.Garvalix.CoranRadio.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            	playIfPaused(intent);
            }
        }

        // START_NOT_STICKY keeps the system from restarting the service after it is killed unless
        // intents are still pending.
        return START_NOT_STICKY;
    }
}
