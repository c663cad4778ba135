package com.Garvalix.CoranRadio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of the playlist the screens hand over, through android.media.MediaPlayer.
 * Screens bind it (action com.Garvalix.CoranRadio.audio.action.START) and send commands with
 * the actions it returns; it answers with the broadcasts STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR. A notification shows while it plays.
 * The playlist object is shared with the screen, so its current index and player state follow
 * the service.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	static final String EXTRA_TRACK_INDEX = "com.Garvalix.CoranRadio.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.Garvalix.CoranRadio.extra.PLAYER_TYPE";
	static final String STATE_CHANGED = "com.Garvalix.CoranRadio.broadcast.STATE_CHANGED";
	static final String POSITION_CHANGED = "com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = "com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String TRACK_CHANGED = "com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED";
	static final String ERROR = "com.Garvalix.CoranRadio.broadcast.ERROR";
	static final String EXTRA_STATE = "com.Garvalix.CoranRadio.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.Garvalix.CoranRadio.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.Garvalix.CoranRadio.extra.ERROR_MESSAGE";
	private static final String CHANNEL_ID = "playback";

	volatile PlayerState state = PlayerState.Stopped;
	AudioPlayer player;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusHelper audioFocusHelper;

	private volatile Playlist playlist;
	private volatile AudioItem currentItem;
	private volatile boolean streaming;
	private volatile String nowPlayingText = "";
	/** Armed by an automatic pause (focus loss); playIfPaused resumes only then. */
	private boolean autoResume;
	/** Bound in onCreate; onTrackProgress writes each track's position into it. */
	volatile AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if(binder instanceof ServiceBinder) {
				cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(this);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		if(Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		stopForeground(true);
		unbindService(cacheConnection);
		cacheService = null;
		if(audioFocusHelper != null) {
			audioFocusHelper.abandonFocus();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	/** Commands compare with this class's own action getters; START and unknown actions do nothing. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent == null) ? null : intent.getAction();
		if(getPlayAction().equals(action)) {
			play(intent);
		}
		else if(getPauseAction().equals(action)) {
			pause(true);
		}
		else if(getStopAction().equals(action)) {
			stop();
		}
		else if(getNextAction().equals(action)) {
			skip();
		}
		else if(getPreviousAction().equals(action)) {
			rewind();
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return "com.Garvalix.CoranRadio.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.Garvalix.CoranRadio.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.Garvalix.CoranRadio.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.Garvalix.CoranRadio.audio.action.SKIP";
	}

	public String getPreviousAction() {
		return "com.Garvalix.CoranRadio.audio.action.REWIND";
	}

	/** The int sent as PLAYER_TYPE with STATE_CHANGED (3, the compatibility player the screens ask for). */
	int getStreamKind() {
		return 3;
	}

	/** The id of this service's notification. */
	int getSoundKind() {
		return 3;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist to play from; playback goes on. */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Saves the player state into the playlist just handed over: its player state, and while a
	 * track is loaded its current index, so TRACK_INDEX and the rows refer to it. Sends nothing.
	 */
	void refresh() {
		Playlist list = playlist;
		if(list != null) {
			list.setPlayerState(state);
			int index = list.indexOf(currentItem);
			if(state != PlayerState.Stopped && index >= 0) {
				list.setCurrentIndex(index);
			}
		}
	}

	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		Playlist list = playlist;
		if(list != null) {
			list.setRepeatMode(repeatMode);
		}
	}

	PlaylistMode getPlaylistMode() {
		Playlist list = playlist;
		return (list == null) ? PlaylistMode.SEQUENTIAL : list.getPlaylistMode();
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	boolean hasCurrentTrack() {
		return currentItem != null;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	PlayerState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	boolean isIdle() {
		return state == PlayerState.Stopped;
	}

	boolean isActive() {
		return state != PlayerState.Stopped;
	}

	/** Whether the current item comes from the network rather than from the package. */
	boolean isStreaming() {
		return streaming;
	}

	/** The position in milliseconds, or -1 while nothing is prepared. */
	int getPosition() {
		AudioPlayer p = player;
		if(p == null || (state != PlayerState.Playing && state != PlayerState.Paused)) {
			return -1;
		}
		try {
			return p.getCurrentPosition();
		}
		catch(IllegalStateException e) {
			return -1;
		}
	}

	/** Rewinds the current track to 0 and says so with POSITION_CHANGED. */
	void resetPosition() {
		if(player != null && player.supports(PlayerCapability.SEEK_TO)
				&& (state == PlayerState.Playing || state == PlayerState.Paused)) {
			player.seekTo(0);
		}
		if(currentItem != null) {
			onTrackProgress(currentItem.getUri(), 0);
		}
		sendPosition(0);
	}

	/**
	 * Plays TRACK_INDEX of the playlist. The item already loaded is resumed when paused and left
	 * playing when playing; without an index the current item is resumed or started.
	 */
	void play(Intent intent) {
		Playlist list = playlist;
		int index = (intent == null) ? -1 : intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		AudioItem item = (list == null) ? null : list.getItem(index);
		if(item == null || item.equals(currentItem)) {
			if(state == PlayerState.Paused) {
				startPlayback();
				return;
			}
			if(state != PlayerState.Stopped) {
				return;
			}
			if(item == null && list != null) {
				index = Math.max(list.getCurrentIndex(), 0);
				item = list.getItem(index);
			}
		}
		if(item != null) {
			list.setCurrentIndex(index);
			playItem(item);
		}
	}

	/** Plays the URL in the intent's data, outside the playlist. */
	void playUrl(Intent intent) {
		Uri uri = intent.getData();
		if(uri != null) {
			String name = uri.getLastPathSegment();
			playItem(new AudioItem(uri.toString(), (name == null) ? uri.toString() : name, "",
					AudioType.REMOTE_FILE, null, null, null));
		}
	}

	/** Pauses when playing; byUser false (focus loss) lets playIfPaused resume it. */
	void pause(boolean byUser) {
		if(state == PlayerState.Playing) {
			player.pause();
			autoResume = !byUser;
			stopForeground(true);
			setState(PlayerState.Paused);
			onPlayPaused();
		}
	}

	void pauseIfPlaying() {
		if(state == PlayerState.Playing) {
			pause(false);
		}
	}

	void playIfPaused(Intent intent) {
		if(state == PlayerState.Paused && autoResume) {
			autoResume = false;
			startPlayback();
		}
	}

	void stop() {
		autoResume = false;
		if(state != PlayerState.Stopped) {
			onPlayStopped();
		}
		releasePlayer();
		stopForeground(true);
		setState(PlayerState.Stopped);
		stopSelf();
	}

	/** Plays the next item in play order (a manual advance). */
	void skip() {
		Playlist list = playlist;
		if(list != null && list.moveToNext(AdvanceReason.MANUAL)) {
			playItem(list.getCurrentItem());
		}
	}

	/** Plays the previous item in play order, or rewinds the track at the start of the list. */
	void rewind() {
		Playlist list = playlist;
		if(list != null && list.moveToPrevious()) {
			playItem(list.getCurrentItem());
		}
		else if(player != null && player.supports(PlayerCapability.SEEK_TO)) {
			player.seekTo(0);
			sendPosition(0);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		startPlayback();
	}

	/** Moves on by the playlist's order and repeat mode; at the end of the list it stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		onPlayFinished();
		// Released first, so that moving on or stopping reports no end position over that 0.
		releasePlayer();
		Playlist list = playlist;
		int index = (list == null) ? -1 : list.indexOf(currentItem);
		if(index >= 0) {
			list.setCurrentIndex(index);
			if(list.moveToNext(AdvanceReason.AUTOMATIC)) {
				playItem(list.getCurrentItem());
				return;
			}
		}
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	void setState(PlayerState state) {
		this.state = state;
		Playlist list = playlist;
		if(list != null) {
			list.setPlayerState(state);
		}
		updateFocusState();
		Intent intent = broadcast(STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, getStreamKind());
		sendBroadcast(intent);
	}

	/**
	 * Holds the audio focus while a track is loaded and gives it up when stopped. A pause asks for
	 * none, so a pause on losing the focus does not take it back.
	 */
	void updateFocusState() {
		if(audioFocusHelper == null) {
			return;
		}
		if(state == PlayerState.Stopped) {
			audioFocusHelper.abandonFocus();
			focusState = FocusState.NoFocus;
		}
		else if(state != PlayerState.Paused && focusState != FocusState.Focused
				&& audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
			focusState = FocusState.Focused;
		}
	}

	/**
	 * Shows the playing notification with this text, keeping the service in the foreground; it opens
	 * the playing station.
	 */
	void updateNotification(String text) {
		Notification.Builder builder = (Build.VERSION.SDK_INT >= 26)
				? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		// The playlist id starts with its station's activity name ("Radio124427/...").
		Playlist list = playlist;
		if(list != null && !list.getFolder().isEmpty()) {
			Intent station = new Intent().setClassName(this, getPackageName() + "." + list.getFolder());
			builder.setContentIntent(PendingIntent.getActivity(this, 0, station, PendingIntent.FLAG_IMMUTABLE));
		}
		startForeground(getSoundKind(), builder.build());
	}

	void startPlayer() {
		player.start();
		onPlayStarted();
	}

	/** Says where playback starts from. */
	protected void onPlayStarted() {
		sendPosition(getPosition());
	}

	protected void onPlayPaused() {
		reportProgress();
	}

	protected void onPlayStopped() {
		reportProgress();
	}

	/** A finished track starts from 0 next time. */
	protected void onPlayFinished() {
		if(currentItem != null) {
			onTrackProgress(currentItem.getUri(), 0);
		}
	}

	protected void onTrackChanged(String file) {
		sendBroadcast(broadcast(TRACK_CHANGED));
	}

	/** Where a track has got to (milliseconds), keyed by its URI. */
	protected void onTrackProgress(String file, long progress) {
		AudioCacheService cache = cacheService;
		if(cache != null && file != null) {
			cache.setProgress(file, (int)progress);
		}
	}

	private void startPlayback() {
		setState(PlayerState.Playing);
		updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	private void playItem(AudioItem item) {
		if(state == PlayerState.Playing || state == PlayerState.Paused) {
			reportProgress();
		}
		releasePlayer();
		currentItem = item;
		streaming = !item.isAsset();
		onTrackChanged(item.getUri());
		nowPlayingText = item.getTitle();
		Intent text = broadcast(NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		sendBroadcast(text);
		setState(PlayerState.Preparing);
		player = new AudioPlayer(this, !item.getType().isLiveStream());
		try {
			if(item.isAsset()) {
				Playlist list = playlist;
				String folder = (list == null) ? "" : list.getFolder();
				player.prepare(getAssets().openFd(folder.isEmpty() ? item.getUri() : folder + "/" + item.getUri()));
			}
			else {
				player.prepare(item.getUri());
			}
		}
		catch(IOException | RuntimeException e) {
			fail();
		}
	}

	private void fail() {
		AudioItem item = currentItem;
		releasePlayer();
		stopForeground(true);
		setState(PlayerState.Stopped);
		Intent intent = broadcast(ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing,
				(item == null) ? "" : item.getTitle()));
		sendBroadcast(intent);
	}

	private void reportProgress() {
		int position = getPosition();
		if(currentItem != null && position >= 0) {
			onTrackProgress(currentItem.getUri(), position);
		}
	}

	private void releasePlayer() {
		if(player != null) {
			player.release();
			player = null;
		}
	}

	private void sendPosition(int position) {
		Intent intent = broadcast(POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		sendBroadcast(intent);
	}

	private Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}
}
