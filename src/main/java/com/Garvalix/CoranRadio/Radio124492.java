/*
 * Runs a list screen that plays one fixed radio playlist through AudioService and shows its
 * playback controls. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by Radio124492_PlaylistManager, whose broadcasts return through
 * the playlist receiver and call updateList, applyPlaylistToService and savePlaylist. onStart
 * binds the audio and cache services and registers three receivers; onStop saves the playlist,
 * unbinds and unregisters them, so each start is paired with a stop. Clicks, options and context
 * menu items become intents to AudioService, AudioCacheService or SetRingtoneService, and the
 * service's broadcasts feed the UI back through updateControls, setTrackTitle and setTimeText.
 */
package com.Garvalix.CoranRadio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio124492 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Created on the thread that builds the activity; the track-info fallbacks in onPrepareDialog
	 * are posted to it.
	 */
	private final Handler handler = new Handler();
	private Toast toast = null;
	/**
	 * Offset between list positions and playlist indexes: index = position + listOffset. Nothing
	 * in this class assigns it, so it stays 0.
	 */
	private int listOffset;
	/**
	 * Set as soon as bindService is called for the player connection, so onStart doesn't bind
	 * twice and onStop unbinds even before the connection reports back.
	 */
	private boolean bindRequested = false;
	/**
	 * True while bound to the AudioService. onStop unbinds when this or bindRequested is set.
	 */
	boolean serviceBound = false;
	private int displayRotation = -1;

	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state, and the audio receiver
	 * compares it with the no_track placeholder.
	 */
	String statusText;

	/**
	 * Item whose details dialog 3 is fetching. It is saved in the instance state, and a restored
	 * value makes onCreate treat track info as pending.
	 */
	AudioItem pendingTrack;	
		
	/**
	 * True when the playlist must come from the PlaylistManager instead of being built directly.
	 * onStop then saves it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
		
	// These are all the possible items in the context menu.
	// Which ones are shown depends on what's set as true:
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareMenuVisible = false;

	/**
	 * Refresh action item, null until the menu is built or when the menu has no refresh action;
	 * showProgress and hideProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Pending request to show the spinner once refreshMenuItem exists; it is saved in the instance
	 * state so a recreated menu still shows it.
	 */
	private boolean refreshProgress;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	
    private PlayerType sourceType = PlayerType.STREAM;
    boolean needsListRefresh = false;
    // Set on a fresh start so that playback can begin once the list is ready:
    boolean startPlaybackOnLoad;
	private boolean retainingConfig;
	/**
	 * List view state from onRestoreInstanceState, held until onResume applies it and clears it.
	 */
	private Parcelable listState;
	
	private Radio124492$SetRingtoneReceiver ringtoneReceiver;
	private Radio124492$AudioServiceReceiver audioServiceReceiver;
	private Radio124492$PlaylistManagerReceiver playlistReceiver;
	
	private CacheRefreshTask3 playlistSaveTask;

	AsyncLoadTask loadTask;
	TrackInfoTask infoTask;
	
	/**
	 * -1 until onCreate reads the theme from ThemeHelper; createShareIntent also uses it to look
	 * up the station name.
	 */
	int themeId = -1;
	static private boolean firstRun = true;
	static private ThemeResolver themeResolver = new ThemeResolver();
	
	// Track info dialog:
	private View trackInfoView;
	/**
	 * The track info fields are saved in onSaveInstanceState and read back in onCreate, so
	 * onPrepareDialog can refill dialog 2 after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	
	// Caching variables:
	AudioCacheService audioCacheService;
	/**
	 * True once bindService has been called for the cache connection; onStop unbinds and clears
	 * it.
	 */
	boolean hasCache;
	private ServiceConnection cacheConnection = new CacheServiceConnection8(this);
	
	// Player service variables:
	AudioService audioService;
	private ServiceConnection playerConnection = new RadioServiceConnection(this);
	
	// Temporary handle to the TextView showing how much time has elapsed
	// in the current track, so that we don't have to look it up every time.
	TextView timeCurrentView;
	
	// Temporary handle to the TextView showing the title of the currently playing track:
	private TextView trackTitleView;
	
	// Player controls:
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Looked up lazily by resetSeekBar and set to null in onStop, so every user checks it for null
	 * first.
	 */
	SeekBar seekBar;
	
	// Playlist:
	Playlist playlist;

	// Timer that drives the elapsed time display:
	ProgressTimer progressController = new ProgressTimer(new BlinkRunnable2(this));
	
	// Posted with a delay to refresh the playback display:
	Runnable progressRunnable = new ProgressUpdater2(this);

	// Builds the "listening to" text for the given item:
	private String describeItem(AudioItem item) {
		// Worked example: title "A", artist "B", no album, year "1990" gives "A (B, 1990)".
		// Without a title, the URI alone is used, or "" when that is empty too. A null item also
		// gives "". A non-empty result passes through the listening_to format.
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details join with ", " in artist, album, year order, so title "A" with only
				// album "C" gives "A (C)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// When the item shows its URI, the URI follows after a space, so title "A" gives
				// "A" then a space then the URI.
				if (item.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			}
			else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		// An empty text stays empty so callers can fall back to the station name.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	// Asks the SetRingtoneService to use the selected track as the given sound type:
	private void setAsSound(int index, int type) {
		// Setting a sound needs mounted external storage; otherwise the toast names the sound type
		// through getSoundTypeName.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				// An invalid index gives a null item and the could-not-get toast instead of an
				// exception.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					// Live streams are refused for every sound type.
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneStandard() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service gets the item, the playlist's folder and the RingtoneManager
						// type; its outcome comes back as a broadcast that the ringtone receiver
						// toasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as the
	 * max-age extra (0 or one day from the callers). The reply is PLAYLIST_LOADED, which installs
	 * the list, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.action.LOAD", null, this,
				Radio124492_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124492_playlist.json");
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Installs or updates the PlaylistAdapter, restores the saved scroll position and, on a fresh
	 * launch, starts the first track; a null listView does nothing at all.
	 */
	void updateList(ListView listView) {
		if (listView != null) {
			// The adapter is created once; later calls only hand it the new playlist.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124492));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore the saved scroll position:
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Both values come from savePosition and default to 0, the top of the list.
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (startPlaybackOnLoad && playlist != null && audioService != null) {
				// Playback starts only when the service is idle (stopped), whatever playlist it
				// holds; the service connection applies the same rule.
				if (audioService.isIdle()) {
					playTrack(0);
				}
				// Cleared even when the service was busy, so a fresh start tries to play only
				// once.
				startPlaybackOnLoad = false;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which need not be
	 * the same object, then stores its name under PLAYLIST_MODE so getPlaylistMode prefers it over
	 * either playlist.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu items pass a null message, so only the indicator taps show a toast.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for repeat mode: service first, then the playlist, then
	 * REPEAT_MODE in the shared preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Reuses a single Toast so that messages replace each other:
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// Created once with empty text; later calls only change its text, so a new message
			// replaces the one on screen.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Shows either the play or the pause button:
	void updateControls(boolean playing) {
		// Pause shows only when playing and the service holds this playlist; for example,
		// playing=true with another playlist in the service still shows play.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the service gives for it; when unbound the answer is always false.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes index current in the playlist, hands the playlist to the service and asks it, by a
	 * start intent, to play that index. Binds first when not yet bound.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The list adapter must already be set, since getListAdapter() is used without a null
		// check.
		if ((AudioItem)getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next updatePlaybackUi call setTrackTitle
			// with the new now-playing text.
			trackTitleView = null;
			// Without a binding the same intent is used to bind; when already bound the UI
			// refreshes at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	// Hands a newly loaded playlist to the AudioService, keeping the
	// currently playing track selected where possible:
	void applyPlaylistToService(Playlist newPlaylist) {
		// Does nothing when the service isn't bound or there's no new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service's playlist matches the activity's current one, the new playlist's
				// index is left as it is. A service playlist with a different identity makes the
				// method return without touching the service; one with the same identity has its
				// current track carried over.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// -1 means no current track. The index is kept only when it points at the
					// service's current item in the new list; otherwise the item is looked up in the new list,
					// first as an item and then by URI.
					if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						// For example, the service is at index 3 playing item X, and X is at 5 in
						// the new list: getItem(3) is not X, indexOf finds 5, and 5 becomes
						// current.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					// A -1 or out-of-range result leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state, which savePosition later
				// stores under playerState.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Reached whenever the service is bound and the identity check passed, including when
			// the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Caches the time view on first use; stopTimeBlinking relies on that cache being filled.
	 */
	void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	void setTrackTitle(String text) {
		// statusText is kept even when the view can't be found, so the title survives recreation
		// through the saved state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist here without tracks and publishes it as the manager's current playlist,
	 * then asks the manager to fill it from the resource arrays and save it to the JSON file.
	 * PLAYLIST_EXPANDED or ERROR returns to the playlist receiver, which hides the spinner shown
	 * here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio124492_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
			.setName("Radio124492/radio_playlist_504414_378700_124492")
			.setSource(PlaylistSource.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		// A null build shows the failure toast and refreshes the list with the existing playlist
		// instead.
		if (newPlaylist != null) {
			Radio124492_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124492_track_files);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124492_track_titles);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio124492_track_descriptions);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124492_track_types);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124492_playlist.json");
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// The mode saved by setPlaylistMode; without one, the playlist's or the service's.
		String savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// A stored name that is no PlaylistMode makes valueOf throw.
		PlaylistMode mode = (savedMode == null) ? null : PlaylistMode.valueOf(savedMode);
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				// SEQUENTIAL is the fallback when no playlist or service can be asked.
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Stores the list scroll position and the playback state:
	private void savePosition() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// Top offset of the first visible row, 0 when no rows are laid out; updateList hands both
		// values to setSelectionFromTop.
		int top = (firstChild == null) ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				// playerState and currentTrack are written only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Guard used by the audio receiver, updateControls and updatePlaybackUi: true only when both
	 * playlists exist and isSamePlaylist says they are the same list, whatever state the service
	 * is in.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	void stopTimeBlinking() {
		// timeCurrentView must already be cached, which setTimeText does. The time stops
		// blinking (the timer only blinks while paused) and stays visible.
		if (progressController != null && timeCurrentView != null) {
			progressController.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPhoneStandard() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone; only PHONE_TYPE_NONE gives false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Prefers the service's now-playing text, then the playlist's current item through
	 * describeItem, then the station name, and wraps the result in a plain-text ACTION_SEND
	 * intent.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUri()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeItem(playlist.getCurrentItem());
		}
		// With no text at all, the share says the user is listening to the station.
		String shareText = (text.length() == 0) ? getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Before the menu exists, the request is kept in refreshProgress and onCreateOptionsMenu calls
	 * this again.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgress = false;
		}
		else {
			// Show the progress once the options menu exists:
			refreshProgress = true;
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Clears a pending request too, so a later menu build doesn't show the spinner.
		refreshProgress = false;
	}

	/**
	 * Refreshes title, time and buttons from the service only while it holds this playlist;
	 * otherwise the UI stays untouched.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is set only when the view cache is empty, that is on first use or
				// after playTrack or onStop dropped it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 shows 0:00.
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				}
				else {
					setTimeText("0:00");
				}
				// progressRunnable is posted once, a second ahead, only while playing and only
				// when the time view is cached, because the post goes through that view.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The manager saves its current playlist, so the activity's playlist is published to it before
	 * the SAVE intent, which carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.action.SAVE", null, this,
				Radio124492_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124492_playlist.json");
		Radio124492_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startTimeBlinking() {
		// Paused: the time blinks.
		if (progressController != null) {
			progressController.startBlinking();
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Handles all the click events:
		if (view != null) {
			int id = view.getId();
			// Play resends the activity's playlist to the service and plays its current index (0
			// without a playlist) with player type 3; pause and stop act on whatever the service
			// is playing.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);

					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service holds another playlist, prev and next only move the current
				// index in this list and redraw it, without starting playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the tap always
				// toggles shuffle.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Cycles from the playlist's repeat mode: off, one track, all tracks.
				RepeatMode repeat = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeat) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The group id picks the action and the item id is the list position set in
	 * onCreateContextMenu, turned into a playlist index by adding listOffset.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		// The item id is the position in the list, which is offset
		// from the index of the track in the playlist.
		int index = item.getItemId();
		if (index != -1) {
			// Get the real index of the selected audio item in the playlist:
			index += listOffset;
			switch (item.getGroupId()) {
			case 1:
				// Each sound action checks its flag again, so a disabled type does nothing.
				if (ringtoneEnabled) { setAsSound(index, RingtoneManager.TYPE_RINGTONE); }
				break;
			case 2:
				if (notificationEnabled) { setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); }
				break;
			case 3:
				if (alarmEnabled) { setAsSound(index, RingtoneManager.TYPE_ALARM); }
				break;
			case 4:
				if (shareEnabled) {
					// Share the selected item using other apps:
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String text = describeItem(audioItem);
							// An item that describes to nothing shares the station name instead.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// showDialog(3) leads to onPrepareDialog, which starts the info task for
						// pendingTrack.
						pendingTrack = audioItem;
						// Show the "getting track info" progress dialog:
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Check for null or for a live stream
					// before doing anything with this item:
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						// Download the selected track to the cache and play it:
						if (audioCacheService != null) {
							// With the cache service bound it's called directly; otherwise a
							// DOWNLOAD intent starts it with the same URI and autoplay flag.
							audioCacheService.download(audioItem.getUri(), false, true);
						}
						else {
							Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Check for null or for a live stream
					// before doing anything with this item:
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						// Download the selected track to the cache without playing it:
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						}
						else {
							Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Cancel any caching in progress for this stream:
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the chosen track.
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 16:
				// If we're playing a track in this playlist, pause it:
				if (audioService != null && playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean playingCurrent = playlist.isSamePlaylist(audioServicePlaylist);
					// Only the track the service is on in this same playlist is paused; other
					// tracks are ignored.
					if (playingCurrent && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// If we're playing a track in this playlist, stop it:
				if (audioService != null && playlist != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean playingCurrent = playlist.isSamePlaylist(audioServicePlaylist);
					if (playingCurrent && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Clear the cache for the selected track.
				// This can be done for the currently playing track
				// as well as for other tracks:
				if (audioService != null && playlist != null) {
					boolean cleared;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean playingCurrent = playlist.isSamePlaylist(audioServicePlaylist);
					if (playingCurrent && playlist.isCurrentIndex(index)) {
						// It's the currently playing track.
						// Make sure we're not playing it before
						// removing it from the cache:
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						cleared = true;
					}
					else if (audioCacheService != null) {
						// It's not the currently playing track.
						// We can simply go and clear the cache:
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						cleared = true;
					}
					else {
						cleared = false;
					}
					// The list redraws only when the cache progress was actually reset.
					if (cleared) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						}
						else {
							Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the superclass, which gives the result.
				return super.onContextItemSelected(item);
			}
			// Every handled group reports the item as consumed, even when its checks did nothing.
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

    /**
     * Inflates the controls, wires the buttons, restores saved state, then either builds the
     * static playlist at once or starts loading an expandable one, unless the PlaylistManager is
     * already busy with it.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub music_controls = (ViewStub)findViewById(R.id.music_controls);
		if (music_controls != null) {
			music_controls.setLayoutResource(R.layout.radio_controls);	
			// View.NO_ID means the inflated view keeps the id given in its layout.
			music_controls.setInflatedId(View.NO_ID);
			View inflated = music_controls.inflate();
			if (inflated == null) {
				// If there's no inflated View, just hide the ViewStub:
				music_controls.setVisibility(View.GONE);
			}
			else if (inflated != null) {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// The parse is guarded, so a colour it rejects keeps the layout's default.
						int color = ColorParser.parseColor("#bebebe");
						trackTitle.setTextColor(color);
					}
					catch (IllegalArgumentException ex) {
						// Just leave the default color
						// if we couldn't parse the
						// color code.
					}
				}
			}
		}
		
		// Get the buttons for the playback controls:
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		if (themeId == -1) {
			// Initialize the user interface colors with the selected theme. 
			themeId = ThemeHelper.getThemeId(this);
		}

		// Set up the action bar:
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		// We want to register the listview for context menus:
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A track still being fetched counts as pending track info, as does a dialog already
			// on screen.
			trackInfoPending = (pendingTrack != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The spinner request and refresh flag are restored before the menu exists, so
			// onCreateOptionsMenu can honour them.
			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		startPlaybackOnLoad = (savedInstanceState == null);

		// If the PlaylistManager is not currently working, we have to start
		// the initial background task to populate the list of tracks:
		if (!Radio124492_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio124492_track_types,
					R.array.Radio124492_track_files);
			
			if (playlistExpandable) {
				// The playlist has to be expanded through background processing:
				needRefreshAction = true;
				if (!showingTrackInfo && !trackInfoPending) {
					// Accept a saved playlist up to one day old:
					loadPlaylist(86400000L);
				}
				else {
					// With the track info dialog open or pending, a max age of 0 is passed instead
					// of a day (86,400,000 ms).
					loadPlaylist(0L);
				}
			}
			else {
				// We have a static playlist and don't have to do anything else:
				playlist = new PlaylistBuilder(this)
					.setName("Radio124492/radio_playlist_504414_378700_124492")
					.setTracks(this,
								R.array.Radio124492_track_files, 
								R.array.Radio124492_track_titles,
								R.array.Radio124492_track_descriptions,
								R.array.Radio124492_track_types)
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				// updateList starts playback only if audioService is already set; otherwise
				// startPlaybackOnLoad stays true.
				updateList(listView);
			}
		}
		else {
			// We're already loading or expanding the playlist.
			// There's no need to set it up again, but we might need to 
			// find out if we're dealing with a static or a dynamic playlist:
			if (savedInstanceState == null) {
				// On recreation the expandable flag comes from the saved state, so it is only
				// computed on a fresh start.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio124492_track_types,
						R.array.Radio124492_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion in progress shows the spinner; its end arrives as PLAYLIST_EXPANDED or
			// ERROR.
			if (Radio124492_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// This makes sure the hardware volume buttons change the music
		// volume:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		
		ActivityHelper.init(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Item ids carry the list position so onContextItemSelected can map back to the playlist
		// index; group ids choose the action, and nothing is added for an invalid index.
		final int index = info.position + listOffset;
		
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Track info is offered only for a non-null item.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Add selections to the context menu if they're enabled:
			if (ringtoneEnabled && isPhoneStandard()) {
				// This won't work on Wi-Fi only devices:
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Dialog 3 is the indeterminate progress while info is fetched; dialog 2 is the track info
	 * dialog, whose view is kept in trackInfoView for onPrepareDialog to fill.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 3:
			// Progress shown while the track information is retrieved:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelTaskListener(this));
			break;
		case 2:
			// The track information dialog:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = 
					new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new OkFlagListener(this))
					.setOnCancelListener(new CancelFlagListener(this));
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Set up the Share action provider if enabled:
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					shareProvider.setShareIntent(intent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Add the default options for the app:
		inflater.inflate(R.menu.default_options_menu, menu);

		// Keeping refreshMenuItem lets a spinner request made before the menu existed show now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgress) {
				showProgress();
			}
		}
		else {
			// Without the refresh action, a null item makes showProgress store requests instead of
			// using a stale item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

    @Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		// A running info task is cancelled so its callback doesn't reach a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView parent, View view, int listIndex, long id) {
		// The playlist index is the position plus listOffset; negative results are ignored.
		int actualIndex = listOffset + listIndex; 
		if (actualIndex >= 0) {
			playTrack(actualIndex);
		}
		super.onListItemClick(parent, view, listIndex, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;
		case R.id.refresh:
			// The scroll position is stored first so updateList can restore it after the
			// expansion.
			savePosition();
			expandPlaylist();
			result = true;
			break;
		case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
			result = true;
			break;
		// The shuffle items leave result false, so the item still goes on to ThemeHelper and the
		// superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat items need a playlist; without one they fall through like unhandled items.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			// The service keeps the index of the track it plays in the shared playlist.
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
				// The row is the playlist index minus listOffset.
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				result = true;
				break;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			break;
		}
		// Unhandled items go to ThemeHelper first and reach the superclass only if it declines.
		return result ? true : ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

    @Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		
		// Scroll position and playback state are saved on every pause.
		savePosition();
		retainingConfig = false;
	}
    
    /**
     * For dialog 2, fills each heading, line and text group from its trackInfo field and hides the
     * group when the value is null or empty. For dialog 3, starts the task that fetches those
     * fields for pendingTrack.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if (id == 2) {
    		// Filling needs both the showing flag and the view made by onCreateDialog.
    		if (showingTrackInfo && trackInfoView != null) {
    			// We need to fill in the track information:
    			TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (title_text != null) {
    				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
    					title_text.setText(trackInfoTitle);
    				}
    				else {
    					title_text.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			// If we have an artist, show it:
    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line); 
    			TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.VISIBLE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.VISIBLE);
    				}
    				if (artist_text != null) {
    					artist_text.setText(trackInfoArtist);
    					artist_text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				// Hide the artist fields:
    				if (artistHeading != null) {
    					artistHeading.setVisibility(View.GONE);
    				}
    				if (artistLine != null) {
    					artistLine.setVisibility(View.GONE);
    				}
    				if (artist_text != null) {
    					artist_text.setVisibility(View.GONE);
    				}
    			}
    			// If we have an album, show it:
    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line); 
    			TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.VISIBLE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.VISIBLE);
    				}
    				if (album_text != null) {
    					album_text.setText(trackInfoAlbum);
    					album_text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				// Hide the album fields:
    				if (albumHeading != null) {
    					albumHeading.setVisibility(View.GONE);
    				}
    				if (albumLine != null) {
    					albumLine.setVisibility(View.GONE);
    				}
    				if (album_text != null) {
    					album_text.setVisibility(View.GONE);
    				}
    			}
    			// If we have a year, show that:
    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line); 
    			TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.VISIBLE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.VISIBLE);
    				}
    				if (year_text != null) {
    					year_text.setText(trackInfoYear);
    					year_text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				// Hide the year fields:
    				if (yearHeading != null) {
    					yearHeading.setVisibility(View.GONE);
    				}
    				if (yearLine != null) {
    					yearLine.setVisibility(View.GONE);
    				}
    				if (year_text != null) {
    					year_text.setVisibility(View.GONE);
    				}
    			}
    			// And let's see if we have any internet radio information to show:
    			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line); 
    			TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.VISIBLE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.VISIBLE);
    				}
    				if (shoutcast_text != null) {
    					shoutcast_text.setText(trackInfoShoutcast);
    					shoutcast_text.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				// Hide the internet radio fields:
    				if (shoutcastHeading != null) {
    					shoutcastHeading.setVisibility(View.GONE);
    				}
    				if (shoutcastLine != null) {
    					shoutcastLine.setVisibility(View.GONE);
    				}
    				if (shoutcast_text != null) {
    					shoutcast_text.setVisibility(View.GONE);
    				}
    			}
    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line); 
    			TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.VISIBLE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.VISIBLE);
    				}
    				if (description_text != null) {
    					description_text.setText(trackInfoDescription);
    					description_text.setVisibility(View.VISIBLE);

    					ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (sv != null) {
    						// Posting runs the ScrollRunnable on a later pass of the message
    						// queue, after the dialog's current update.
    						sv.post(new ScrollRunnable(this, sv));
    					}
        			}
    			} 
    			else {
    				// Hide the description:
    				if (descriptionHeading != null) {
    					descriptionHeading.setVisibility(View.GONE);
    				}
    				if (descriptionLine != null) {
    					descriptionLine.setVisibility(View.GONE);
    				}
    				if (description_text != null) {
    					description_text.setVisibility(View.GONE);
    				}
    			}
    		}
    	}
    	else if (id == 3) {
    		// Need to get the track information:
    		AudioItem trackInfoItem = pendingTrack;
    		if (trackInfoItem != null) {
    			// Live streams, bundled assets and remote files each use their own task type, and
    			// each reports through a callback.
    			if (trackInfoItem.getType().isLiveStream()) {
    				// Live stream:
    				pendingTrack = trackInfoItem;
    				MetadataCallback2 callback = new MetadataCallback2(this, trackInfoItem);
    				LiveInfoTask task = new LiveInfoTask(callback);
    				infoTask = task;
    				task.execute(new String[]{trackInfoItem.getUri()});
    			}
    			else {
    				pendingTrack = trackInfoItem;
    				TrackInfoCallback4 callback = new TrackInfoCallback4(this, trackInfoItem);
    				if (trackInfoItem.isAsset()) {
    					AssetInfoTask task = new AssetInfoTask(callback);
    					infoTask = task;
    					try {
    						String path = trackInfoItem.getUri();
    						// No playlist yet gives no base path. Example: base path "radio" and
    						// asset "a.mp3" open "radio/a.mp3".
    						String basePath = (playlist != null) ? playlist.getFolder() : null;
    						// Without a playlist there's no base path; for example, base path
    						// "radio" and asset "a.mp3" open "radio/a.mp3".
    						if (basePath != null && !"".equals(basePath)) {
    							// Add the base path to the path of the asset:
    							path = basePath + "/" + path;
    						}
    						AssetFileDescriptor afd = getAssets().openFd(path);
    						task.execute(new AssetFileDescriptor[]{afd});
    					} catch (IOException ioe) {
    						// When the asset can't be opened no task runs; references are dropped
    						// and TrackUpdateRunnable is posted instead.
    						ioe.printStackTrace();
    						// We won't be showing the info, so let go of references:
    						infoTask = null;
    						pendingTrack = null;
    						if (handler != null) {
    							handler.post(new TrackUpdateRunnable(this, trackInfoItem));
    						}
    					}
    				} else {
    					RemoteInfoTask task = new RemoteInfoTask(callback);
    					infoTask = task;
    					task.execute(new String[]{trackInfoItem.getUri()});
    				}
    			}
    		}
    		else if (handler != null) {
    			// With no pending track, an error toast is posted instead.
    			handler.post(new ToastErrorRunnable2(this));
    		}
    	}
    }
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
	protected void onRestart() {
		super.onRestart();
		// After returning, an expandable playlist follows the manager's last status: EXPANDED runs
		// the expansion again, SAVED reloads a saved list up to a day old, other statuses do
		// nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio124492_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Only stored here; onResume applies it to the list view.
    	listState = savedInstanceState.getParcelable("listState");
    }

    @Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

    @Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	ListView listView = getListView();
    	listState = listView.onSaveInstanceState();
    	outState.putParcelable("listState", listState);
    	
    	if (pendingTrack != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
	   	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	   	// The scroll offset is saved only while the dialog shows; otherwise onCreate reads 0.
	   	if (showingTrackInfo && trackInfoView != null) {
	   		View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
	   		if (scrollViewLayout != null) {
	   			// Save the scroll position if the track info view exists:
	   			trackInfoScrollY = scrollViewLayout.getScrollY();
	   			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	   		}
	   	}
	   	outState.putString("TrackInfoTitle", trackInfoTitle);
	   	outState.putString("TrackInfoAlbum", trackInfoAlbum);
	   	outState.putString("TrackInfoArtist", trackInfoArtist);
	   	outState.putString("TrackInfoYear", trackInfoYear);
	   	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	   	outState.putString("TrackInfoDescription", trackInfoDescription);
	   	outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
	   	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	   	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	   	outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three receivers, each behind a flag or
     * null check so a repeated start doesn't duplicate them; onStop undoes each step.
     */
    @Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);
		
        ThemeHelper.updateActionBar(getSupportActionBar(), themeId);

		// Determine the source type for playing:
		sourceType = PodcastPreferences.getPlayerType(this);
		
		// If we're not bound yet, bind to the AudioService:
		if (!serviceBound && !bindRequested) {
        	bindRequested = true;
			// The bind intent carries the START action and player type 3.
			Intent audioIntent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The offline cache, unbound again in onStop.
		if (!hasCache) {
			hasCache = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Register the BroadcastReceiver for incoming messages
			// from the AudioService:
			IntentFilter audioFilter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Radio124492$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio124492$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio124492$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
	        }
		}
		// Refreshes straight away with whatever audioService reference is still held, since onStop
		// doesn't clear it.
		updatePlaybackUi();
	}

    @Override
	protected void onStop() {
		super.onStop();
		
        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio124492_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (playlistSaveTask != null) {
			playlistSaveTask.cancel(true);
			playlistSaveTask = null;
		}
		
		// Unbinds even when the bind was only requested, so both flags reset together.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (hasCache) {
			unbindService(cacheConnection);
			hasCache = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so they're looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		
		// Make sure we get rid of the progress spinner:
		hideProgress();
		
		ActivityTracker.onStop(this);
	}
	
    @Override
	protected void onUserLeaveHint() {
    }
}
