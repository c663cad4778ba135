/*
 * Shows a radio playlist as a list with playback controls and drives a separate audio service
 * through start-service intents. onStart binds the playback and cache services and registers three
 * receivers, and onStop saves, unbinds and unregisters them. Those receivers call back into the
 * package-private fields and helpers here. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by a playlist manager service that hands the
 * result over through a static and broadcasts when it is done. Playlist and repeat modes are kept
 * in shared preferences, and list scroll position and player state in the activity's own
 * preferences.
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

public class Radio124478 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Shared by all instances; onCreate asks it for the "list" theme when setting up the action
	 * bar.
	 */
	private static ThemeResolver themeResolver = new ThemeResolver();
	/**
	 * Sent as the PLAYER_TYPE extra when binding in onStart and when the play button is pressed.
	 */
	static final int PLAYER_COMPATIBILITY = 3;

	// Unique dialog IDs to be used with showDialog and onCreateDialog.
	private static final int DIALOG_ALERT = 0;
	/**
	 * Shown by showDialog and built in onCreateDialog. Preparing DIALOG_TRACK_INFO_PROGRESS starts
	 * the task that looks up the info for trackInfoItem.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * The name given to the playlist on both paths, built directly or expanded.
	 */
	final static private String PLAYLIST_NAME = "Radio124478/radio_playlist_504414_378700_124478";
	/**
	 * The file the playlist manager loads from and saves to; the load, save and expand intents all
	 * carry it.
	 */
	final static private String PLAYLIST_SAVE_FILENAME =  "Radio124478_playlist.json";

	// Preferences
	final private static String PREFS_NAME =  "com.Garvalix.CoranRadio.AudioActivity";
	/**
	 * Keys under PREFS_NAME, stored as the enum's name() and read back with valueOf.
	 */
	final private static String PREFS_PLAYLIST_MODE =  "PLAYLIST_MODE";
	final private static String PREFS_REPEAT_MODE =  "REPEAT_MODE";

	/**
	 * Bundle keys written by onSaveInstanceState and read by onCreate, except listState, which
	 * uses its own key.
	 */
	final private static String SAVEINST_RESTORE_TRACK_INFO =  "ShowingTrackInfo";
	final private static String SAVEINST_TRACK_INFO_TITLE =  "TrackInfoTitle";
	final private static String SAVEINST_TRACK_INFO_ALBUM =  "TrackInfoAlbum";
	final private static String SAVEINST_TRACK_INFO_ARTIST =  "TrackInfoArtist";
	final private static String SAVEINST_TRACK_INFO_YEAR =  "TrackInfoYear";
	final private static String SAVEINST_TRACK_INFO_SHOUTCAST =  "TrackInfoShoutcast";
	final private static String SAVEINST_TRACK_INFO_DESCRIPTION =  "TrackInfoDescription";
	final private static String SAVEINST_TRACK_INFO_SCROLLY =  "TrackInfoScrollY";
	final private static String SAVEINST_GETTING_TRACK_INFO =  "GettingTrackInfo";
	final private static String SAVEINST_STATUS_TEXT =  "StatusText";
	final private static String SAVEINST_PROGRESS_PENDING =  "StartProgressWhenActionReady";
	final private static String SAVEINST_NEED_REFRESH_ACTION =  "NeedRefreshAction";
	final private static String SAVEINST_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * -1 means no theme yet; onCreate fills it from ThemeHelper once.
	 */
	int themeId = -1;

	private static boolean firstRun = true;
	/**
	 * True when the playlist must be loaded or expanded by the manager service rather than built
	 * directly; onRestart and onStop check it.
	 */
	private boolean playlistExpandable;

	/**
	 * Stays null until onCreateOptionsMenu keeps the refresh item; the progress spinner is shown
	 * as its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * May be the same object the audio service holds, so mode and index changes on it reach the
	 * service; the playlist receiver replaces it.
	 */
	Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The last text passed to setTrackTitle. It is kept across recreation and compared with the
	 * no_track placeholder.
	 */
	String statusText;

	AsyncLoadTask trackRequest;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private ItemLoadTask loadTask;
	private Toast toast = null;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * plays it back.
	 */
	private boolean progressPending;

	/**
	 * Set true by the playback connection. It is cleared in onStop with bindRequested, which
	 * covers a bind still in flight so bindService is not called twice.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingConfig;


	/**
	 * Each flag controls both the context menu entry and its handler; share starts enabled, the
	 * three sound types disabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the action bar.
	 */
	private boolean shareActionEnabled = false;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set when the playlist is
	 * expandable and kept across recreation.
	 */
	private boolean needRefreshAction;

	// Used by the "track info" dialog box to let the user know what's going on.
	TrackInfoTask currentTask;
	/**
	 * The track info dialog is filled only while this is true.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, saved only while the dialog is showing.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;  // Current track title.
	String trackInfoAlbum;  // Current track album.
	String trackInfoArtist; // Current track artist.
	String trackInfoYear;      // Current track year.
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Also saved across recreation. A non-null value on restore makes onCreate load the playlist
	 * with a max age of 0.
	 */
	AudioItem trackInfoItem;   // Item currently getting track info for.

	/**
	 * List scroll state taken in onRestoreInstanceState, applied in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions to get playlist indices, and subtracted when selecting a row from a
	 * playlist index.
	 */
	private int listOffset;
	/**
	 * True only on a fresh start; bindPlaylistAdapter uses it once to start track 0.
	 */
	boolean needsInitialSync;
	boolean unusedFlag = false;

	/**
	 * Posts the error runnables of the track info lookup so they run after onPrepareDialog
	 * returns.
	 */
	private final Handler handler = new Handler();

	// For showing the current track title.
	private TextView trackTitleView;

	// For drawing the progress bar.
	SeekBar seekBar;
	/**
	 * startProgressTimer does nothing while this is null.
	 */
	TextView timeCurrentView;

	/**
	 * The display rotation read at the end of onCreate.
	 */
	private int screenRotation = -1;

	// Playback controls
	private ImageButton playButton;
	/**
	 * Looked up lazily by updatePlayPauseButtons or onCreate; at most one of play and pause is
	 * visible.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Its drawables are dropped in onDestroy.
	 */
	private ImageView albumArtView;

	// Broadcast receivers used by this activity.

	private Radio124478$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is non-null only while registered; onStart creates and registers it and onStop
	 * unregisters it and sets it to null.
	 */
	private Radio124478$SetRingtoneReceiver setRingtoneReceiver;
	private Radio124478$PlaylistManagerReceiver playlistReceiver;

	// The audio service.
	AudioService audioService;

	// Audio cache service keeps track of downloads and progress.
	AudioCacheService audioCacheService;
	/**
	 * Set before bindService returns, so a second onStart does not bind again; onStop unbinds and
	 * clears it.
	 */
	boolean cacheBound;

	/**
	 * The same connection instances must go to bindService and unbindService; onStart and
	 * playTrack bind with them and onStop unbinds.
	 */
	private ServiceConnection playbackConnection = new PlaybackServiceConnection3(this);
	private ServiceConnection cacheConnection = new CacheServiceConnectionAlt2(this);
	/**
	 * startProgressTimer starts its blinking and stopProgressTimer stops it.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new BlinkToggleRunnable(this));
	/**
	 * updateNowPlaying posts this on the time view with a 1000 ms delay while the service is
	 * playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnableAlt(this);

	/**
	 * Builds the "listening to" text for an item. Example: title "A", artist "B", no album, year
	 * "1999" gives "A (B, 1999)". If shouldShareUri() is set, a space and the URI follow. With no
	 * title, only the URI is used and it is not appended twice. A null item gives an empty
	 * string.
	 */
	private String describeItem(AudioItem item) {
		String text;
		if (item != null) {
			text = item.getTitle();
			// The details in brackets are added only when the title is non-empty; a titled item
			// with none of artist, album or year keeps the bare title.
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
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
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				if (item.showsUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		// An empty result stays empty so callers can fall back to the station name.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Sends a ring, notification or alarm request to SetRingtoneService, or shows a toast naming
	 * the first check that failed. The checks run in order: external storage mounted, playlist
	 * present, valid index with an item, not a live stream, and phone service when the type is
	 * TYPE_RINGTONE. The outcome comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// getRingtoneTypeName throws for any type other than the three
						// RingtoneManager constants callers pass.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than maxAge.
	 * Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, or 24 hours, and 0 when track info
	 * is being restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.action.LOAD", null, this,
				Radio124478_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Puts the current playlist into the list, creating the adapter the first time and swapping
	 * its playlist after that. It then restores the scroll position that saveListPosition stored.
	 * On a fresh start it plays track 0 once, if the service can take a new playlist.
	 */
	void bindPlaylistAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124478));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Defaults of 0 scroll to the top when nothing was saved.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Runs only once the playlist and the service are both present; it stays pending until
			// a later bind call sees both.
			if (needsInitialSync && playlist != null && audioService != null) {
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||: this plays track 0 if the service is idle, or if it is
				// paused and holds a different playlist.
				if (audioService.isIdle() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
				needsInitialSync = false;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, which may be one
	 * object. It stores the mode synchronously with commit so getPlaylistMode reads it back at
	 * once. A null or empty message shows no toast, as in the options menu.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same steps as setPlaylistMode for repeat. The service gets the mode through its own setter,
	 * and onClick reads it back from the playlist to choose the next step in the cycle.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so quick toggles replace the shown text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds this playlist; otherwise play shows.
		// Exactly one of the two is visible once both are found.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the cache
	 * service's path for it exists.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes index current in the playlist, hands the playlist to the service and sends the play
	 * action with TRACK_INDEX. Nothing is sent when the row is empty or the service is not bound
	 * yet.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		if ((AudioItem) getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			// Turned off before starting, so the service plays this explicit choice instead of
			// resuming on its own.
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next updateNowPlaying fetches the new title from the service.
			trackTitleView = null;
			// When the service is not bound yet, the same play intent is used to bind, and the
			// title waits for the connection; otherwise the screen updates at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the current track and state.
	void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// If the service's playlist already matches the activity's one, only its state is
				// copied below. Otherwise the service must hold the same playlist as newPlaylist,
				// or the method returns and the service keeps what it has.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it points at the item being played in
					// the new playlist. Otherwise the item is looked up in the new playlist, first as an
					// object and then by URI. An index of -1 leaves the new playlist's index
					// unchanged.
					if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state before it replaces the
				// service's playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Looks the view up on first use; with no such view in the layout the text is dropped.
	 */
	void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to the words used in toasts, for example TYPE_ALARM to the
	 * alarm_sound string; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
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
		// Stored before the view lookup, so the text is saved and compared even when the view is
		// missing.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist shell with no tracks and leaves it in the manager's static. The manager
	 * fills it from the four resource arrays, saves it and broadcasts PLAYLIST_EXPANDED or ERROR,
	 * and the playlist receiver hides the spinner shown here. If the builder returns null, a toast
	 * shows and the existing playlist is bound again.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio124478_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
		.setName(PLAYLIST_NAME)
		.setSource(PlaylistSource.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();
		if (newPlaylist != null) {
			Radio124478_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124478_track_files);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124478_track_titles);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio124478_track_descriptions);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124478_track_types);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindPlaylistAdapter(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// The mode saved by setPlaylistMode; without one, the playlist's or the service's.
		String savedMode = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREFS_PLAYLIST_MODE, null);
		// valueOf throws IllegalArgumentException if the saved string is not a PlaylistMode name.
		// With nothing saved and neither a playlist nor a service, the result is SEQUENTIAL.
		PlaylistMode mode = (savedMode == null) ? null : PlaylistMode.valueOf(savedMode);
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its pixel offset, for example row 5 scrolled up 12 px gives
	 * listIndex 5 and listTop -12. bindPlaylistAdapter reads these back. The player state and
	 * current track are stored alongside when a playlist exists.
	 */
	private void saveListPosition() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist() {
		// The gate used by the receivers and controls: true only when the service's playlist is
		// the same playlist as the activity's.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Called at Paused: the time blinks only while paused.
	void startProgressTimer() {
		// Does nothing until setCurrentTimeText or updateNowPlaying has found the time view.
		if (progressTimer != null && timeCurrentView != null) {
			progressTimer.startBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used to refuse TYPE_RINGTONE and to hide the ringtone menu entry. Only a manager reporting
	 * PHONE_TYPE_NONE counts as no phone service; a missing manager counts as having one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds the share text in order of preference. If the service has a current track, its
	 * now-playing text (unless it is the no_track placeholder) is used, plus the URI when the item
	 * shows it. Failing that, describeItem of the playlist's current item is used, and then
	 * "listening to" the station name. For example, a service showing "X" with no URI shown gives
	 * listening_to("X").
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUri()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeItem(playlist.getCurrentItem());
		}
		String shareText = text.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Without the menu item yet, the request is remembered in progressPending and
	 * onCreateOptionsMenu shows it.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Clears progressPending too, so a recreated menu does not show the spinner again.
	 */
	final void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Refreshes the time, buttons and, when trackTitleView was cleared, the title. It does this
	 * only while the service plays this playlist. A position of -1 shows 0:00, and while playing
	 * positionUpdater is posted one second later.
	 */
	final void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(positionUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is stored in the manager's static before the service starts, because the SAVE
	 * intent carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.action.SAVE", null, this,
				Radio124478_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILENAME);
		Radio124478_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void stopProgressTimer() {
		if (progressTimer != null) {
			progressTimer.stopBlinking();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super, which may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();

			// Play hands the activity's playlist to the service first and starts the current
			// index, or 0 without a playlist, even if the service held another playlist.
			if (id == R.id.play) {
				// Switch to playlist to be safe.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", PLAYER_COMPATIBILITY);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// The service is not playing this playlist, so only move the selection.
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// The service is not playing this playlist, so only move the selection.
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SHUFFLE and SEQUENTIAL, using the saved mode; any mode
				// other than SEQUENTIAL switches to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// playlist's mode, or OFF without a playlist.
				switch ((playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Menu item ids carry the list position, so listOffset is added to get the playlist index, and
	 * the group id picks the action. Any group handled here returns true, even when a flag or a
	 * null check skipped the action. An unknown group or an id of -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean returnValue;
		int index = item.getItemId();
		if (index != -1) {
			index += listOffset;
			final int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				// Each sound type is also checked here, not only when the menu is built.
				if (ringtoneAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					// Shares the selected track, which may or may not be playing.
					if (playlist != null) {
						// Shares the long-pressed row, not the playing track; an empty description
						// falls back to the station name.
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String text = describeItem(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.getType().isLiveStream();
						// The lookup starts in onPrepareDialog for the progress dialog, which
						// reads trackInfoItem.
						trackInfoItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case 11:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only cacheable items that are not live streams are downloaded.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							// The third argument matches the AUTOPLAY extra used when the cache
							// service is not bound: true here, false for the background download
							// below.
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							// When the cache service is not bound, the download goes through a
							// start intent instead.
							Intent intent = new Intent(
									"com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				// Download in background
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				// Play
				playTrack(index);
				break;
			case 15:
				// Play
				playTrack(index);
				break;
			case 16:
				// Pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Reset
				if (audioService != null && playlist != null) {
					boolean playlistModified = false;
					// For the playing track the service position is reset as well as the cached
					// progress. Any other row only has its cached progress set to 0, and only with
					// a bound cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
						}
						playlistModified = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						playlistModified = true;
					}
					// The list is redrawn only when something was reset.
					if (playlistModified) {
						// Rebuild the list view with the new icons.
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent starts the service to do it.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						}  else {
							Intent intent = new Intent(
									"com.Garvalix.CoranRadio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				returnValue = super.onContextItemSelected(item);
				return returnValue;
			}
			returnValue = true;
			return true;
		} else {
			returnValue = super.onContextItemSelected(item);
			return returnValue;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflate the music_controls viewstub.  We hide it if inflation fails.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls layout is swapped in before inflating, and View.NO_ID keeps the stub's
			// own id.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A color parse failure leaves the layout's default color.
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Just leave it as is.
					}
				}
			}
		}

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

		// Keeps a theme already chosen.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Long-presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		boolean restoringTrackInfoConfiguration = false;
		if (savedInstanceState != null) {
			// A saved track info item marks a restore of the track info dialog, which makes the
			// load below use a max age of 0.
			showingTrackInfo = savedInstanceState.getBoolean(SAVEINST_RESTORE_TRACK_INFO);
			trackInfoItem = savedInstanceState.getParcelable(SAVEINST_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				restoringTrackInfoConfiguration = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVEINST_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVEINST_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVEINST_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVEINST_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVEINST_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVEINST_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVEINST_TRACK_INFO_SCROLLY, 0);
			statusText = savedInstanceState.getString(SAVEINST_STATUS_TEXT);
			if (statusText != null) {
				// The restored title goes back on screen before the service reports anything.
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(SAVEINST_PROGRESS_PENDING);
			needRefreshAction = savedInstanceState.getBoolean(SAVEINST_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVEINST_PLAYLIST_EXPANDABLE);
		}

		// Only a fresh start plays track 0 automatically in bindPlaylistAdapter.
		needsInitialSync = (savedInstanceState == null);

		// When the manager is not already busy, the playlist is loaded or built here. Otherwise
		// its result arrives later as a broadcast to the playlist receiver.
		if (!Radio124478_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio124478_track_types, R.array.Radio124478_track_files); 
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; a restore of track info passes 0 instead.
				loadPlaylist(showingTrackInfo || restoringTrackInfoConfiguration ? 0L : 86400000L);
			} else {
				// Build the playlist directly from the resource arrays.
				playlist = new PlaylistBuilder(this)
				.setName(PLAYLIST_NAME)
				.setTracks(
						this, R.array.Radio124478_track_files, R.array.Radio124478_track_titles,
						R.array.Radio124478_track_descriptions, R.array.Radio124478_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				// The playlist is complete here, so it is bound at once and no spinner is needed.
				bindPlaylistAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are computed here; after recreation they come from
				// the saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio124478_track_types, R.array.Radio124478_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio124478_PlaylistManager.isExpanding(this)) {
				// An expansion already running keeps its spinner shown.
				showProgress();
			}
		}

		// Hardware volume keys then change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, final ContextMenu.ContextMenuInfo menuInfo2) {
		super.onCreateContextMenu(menu, v, menuInfo2);
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo2;
		// menuInfo.position is the visible row. Items are added with that position as their id,
		// and onContextItemSelected adds listOffset back.
		int realIndex = menuInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(realIndex)) {
			AudioItem selectedItem = playlist.getItem(realIndex);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				// Track info is offered only when the row has an item.
				menu.add(6, menuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs phone service, which setAsRingtone checks again.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, menuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, menuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, menuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, menuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_TRACK_INFO shows the fields filled in onPrepareDialog. DIALOG_TRACK_INFO_PROGRESS
		// is an indeterminate spinner whose preparation starts the lookup. Other ids go to super.
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater trackInfoInflater = LayoutInflater.from(this);
			trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
					new Radio124478TrackInfoOkListener(this))
			.setOnCancelListener(
					new Radio124478TrackInfoCancelListener(this))
					.create();
		case DIALOG_TRACK_INFO_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new Radio124478ProgressCancelListener(this));
			return progressDialog;
		}
		case DIALOG_ALERT:
			return DialogFactory.create(this);
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is attached only when enabled, with its intent built now from the
		// current track; otherwise the item is removed.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The default menu is inflated after the radio menu, so the refresh item is searched for
		// only after both are in.
		inflater.inflate(R.menu.default_options_menu, menu);
		// A spinner requested before the menu existed is shown now on the refresh item.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() { ;
	ActivityTracker.onDestroy(this);
	super.onDestroy();
	AudioService temp = audioService;
	// Cancels a running track info lookup with interruption so it does not report to this
	// destroyed activity.
	if (currentTask != null) {
		currentTask.cancel(true);
		currentTask = null;
	}
	trackInfoItem = null;
	// The service reference is dropped; the binding itself was already released in onStop.
	this.audioService = null;
	if (albumArtView != null) {
		albumArtView.setImageDrawable(null);
		albumArtView.setBackgroundDrawable(null);
		albumArtView = null;
	}
}

@Override
protected void onListItemClick(ListView l, View v, int position, long id) {
	// A negative index, possible if listOffset is negative, is ignored.
	int index = position + listOffset;
	if (index >= 0) {
		playTrack(index);
	}
	super.onListItemClick(l, v, position, id);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = false;
	final int itemId = item.getItemId();
	switch (itemId) {
	case R.id.stop:
		if (audioService != null) {
			Intent intent = new Intent(
					audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		handled = true;
		break;
	case R.id.refresh:
		// Reload the radio playlist and its tracks
		saveListPosition();
		expandPlaylist();
		handled = true;
		break;
	case R.id.share:
		Intent intent = createShareIntent();
		startActivity(intent);
		handled = true;
		break;
	case R.id.shuffle_mode_on:
		// The shuffle items leave handled false, so ThemeHelper and super are still asked, though
		// the mode has already changed.
		setPlaylistMode(PlaylistMode.SHUFFLE, null);
		break;
	case R.id.shuffle_mode_off:
		setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
		break;
	case R.id.repeat_mode_off:
		// The repeat items do nothing without a playlist and then fall through to ThemeHelper and
		// super.
		if (playlist != null) {
			setRepeatMode(RepeatMode.OFF, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_single:
		if (playlist != null) {
			setRepeatMode(RepeatMode.ONE_TRACK, null);
			handled = true;
		}
		break;
	case R.id.repeat_mode_all:
		if (playlist != null) {
			setRepeatMode(RepeatMode.ALL_TRACKS, null);
			handled = true;
		}
		break;
	case R.id.goto_current_track:
		// The service keeps the index of the track it plays in the shared playlist.
		if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			getListView().setSelection(playlist.getCurrentIndex() - listOffset);
			handled = true;
			break;
		}
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		handled = true;
		break;
	}
	// The item counts as handled if this method, ThemeHelper or super handles it.
	if (handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
		return true;
	}
	return false;
}

@Override
protected void onPause() {
	ActivityTracker.onPause(this);
	super.onPause();
	// Saved on every pause so bindPlaylistAdapter can restore the scroll on return.
	saveListPosition();
	retainingConfig = false;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	if (id == DIALOG_TRACK_INFO) {
		// Each section below shows its heading, divider and text only when the value is non-empty
		// and hides all three otherwise. An empty title shows the track_has_no_title text instead.
		if (showingTrackInfo && trackInfoView != null) {
			// Title
			TextView trackInfoTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (trackInfoTitleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					trackInfoTitleText.setText(trackInfoTitle);
				} else {
					trackInfoTitleText.setText(getString(R.string.track_has_no_title));
				}
			}

			// Artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView trackInfoArtistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoArtistText != null) {
					trackInfoArtistText.setText(trackInfoArtist);
					trackInfoArtistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (trackInfoArtistText != null) {
					trackInfoArtistText.setVisibility(View.GONE);
				}
			}

			// Album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView trackInfoAlbumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoAlbumText != null) {
					trackInfoAlbumText.setText(trackInfoAlbum);
					trackInfoAlbumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (trackInfoAlbumText != null) {
					trackInfoAlbumText.setVisibility(View.GONE);
				}
			}

			// Year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView trackInfoYearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoYearText != null) {
					trackInfoYearText.setText(trackInfoYear);
					trackInfoYearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (trackInfoYearText != null) {
					trackInfoYearText.setVisibility(View.GONE);
				}
			}

			// Shoutcast Metadata
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView trackInfoShoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoShoutcastText != null) {
					trackInfoShoutcastText.setText(trackInfoShoutcast);
					trackInfoShoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (trackInfoShoutcastText != null) {
					trackInfoShoutcastText.setVisibility(View.GONE);
				}
			}

			// Description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView trackInfoDescriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (trackInfoDescriptionText != null) {
					trackInfoDescriptionText.setText(trackInfoDescription);
					trackInfoDescriptionText.setVisibility(View.VISIBLE);

					ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the new description has been laid out.
						scrollView.post(new ScrollToTopRunnable(this, scrollView));
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (trackInfoDescriptionText != null) {
					trackInfoDescriptionText.setVisibility(View.GONE);
				}
			}
		}
	} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
		// Starts the lookup for trackInfoItem. Live streams use LiveInfoTask on the URI, assets
		// use AssetInfoTask on the file opened from the playlist folder, and other items use
		// RemoteInfoTask on the URI. currentTask holds it so onDestroy can cancel it.
		if (trackInfoItem != null) {
			if (trackInfoItem.getType().isLiveStream()) {
				final AudioItem selectedItem = trackInfoItem;
				trackInfoItem = selectedItem;
				RadioMetadataListenerAlt listener = new RadioMetadataListenerAlt(this, selectedItem);
				LiveInfoTask task = new LiveInfoTask(listener);
				currentTask = task;
				task.execute(selectedItem.getUri());
			} else {
				final AudioItem selectedItem = trackInfoItem;
				trackInfoItem = selectedItem;
				{
					Radio124478TrackInfoCallback listener = new Radio124478TrackInfoCallback(this, selectedItem);
					if (selectedItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						currentTask = task;
						try {
							String fileName = selectedItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// A non-empty folder is prefixed, for example folder "a" and URI
							// "b.mp3" give "a/b.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							task.execute(getAssets().openFd(fileName));
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and the
							// error is posted to run after this method returns.
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new PostErrorRunnable(this, selectedItem));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						currentTask = task;
						task.execute(selectedItem.getUri());
					}
				}
			}
		} else {
			if (handler != null) {
				// With no item to look up, a runnable is posted to run after this method returns.
				handler.post(new Radio124478NoItemRunnable(this));
			}
		}
	}
}

@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	boolean returnValue = super.onPrepareOptionsMenu(menu);
	return returnValue;
}

@Override
protected void onRestart() {
	super.onRestart();

	// Only an expandable playlist is reloaded. EXPANDED expands again from resources, SAVED
	// reloads the file with the 24-hour max age, and any other status does nothing.
	if (playlistExpandable) {
		ActivityTracker.onRestart();
		PlaylistStatus status = Radio124478_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
		}
	}
}

@Override
protected void onRestoreInstanceState(Bundle state) {
	super.onRestoreInstanceState(state);
	// Kept until onResume, when the list can apply it.
	listState = state.getParcelable("listState");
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
	// The list state is stored in the field as well as the bundle.
	listState = getListView().onSaveInstanceState();
	outState.putParcelable("listState", listState);

	if (trackInfoItem != null) {
		outState.putParcelable(SAVEINST_GETTING_TRACK_INFO, trackInfoItem);
	}
	outState.putBoolean(SAVEINST_RESTORE_TRACK_INFO, showingTrackInfo);
	// Save the scroll position of the track info dialog.
	if (showingTrackInfo && trackInfoView != null) {
		View temp = trackInfoView.findViewById(R.id.scrollview);
		if (temp != null) {
			trackInfoScrollY = temp.getScrollY();
			outState.putInt(SAVEINST_TRACK_INFO_SCROLLY, trackInfoScrollY);
		}
	}
	outState.putString(SAVEINST_TRACK_INFO_TITLE, trackInfoTitle);
	outState.putString(SAVEINST_TRACK_INFO_ALBUM, trackInfoAlbum);
	outState.putString(SAVEINST_TRACK_INFO_ARTIST, trackInfoArtist);
	outState.putString(SAVEINST_TRACK_INFO_YEAR, trackInfoYear);
	outState.putString(SAVEINST_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	outState.putString(SAVEINST_TRACK_INFO_DESCRIPTION, trackInfoDescription);
	outState.putBoolean(SAVEINST_PROGRESS_PENDING, progressPending);
	outState.putBoolean(SAVEINST_NEED_REFRESH_ACTION, needRefreshAction);
	outState.putBoolean(SAVEINST_PLAYLIST_EXPANDABLE, playlistExpandable);
	// Restored in onCreate and put back on the title.
	outState.putString(SAVEINST_STATUS_TEXT, statusText);
}

@Override
protected void onStart() {
	super.onStart();
	ActivityTracker.onStart(this);

	ThemeHelper.updateActionBar(getSupportActionBar(), themeId);

	// Re-read on each start.
	playerType = PodcastPreferences.getPlayerType(this);

	// Binds only if neither bound nor already requested. bindRequested is set first so a repeated
	// onStart before the connection arrives does not bind twice.
	if (!serviceBound && !bindRequested) {
		bindRequested = true;
		Intent intent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", PLAYER_COMPATIBILITY);
		bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
	}
	// The cache service keeps the rows' download state; cacheBound is cleared in onStop.
	if (!cacheBound) {
		cacheBound = true;
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}
	// Each receiver is created and registered only when null, so it is registered at most once
	// between onStart and onStop.
	if (audioServiceReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
		intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
		intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
		intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new Radio124478$AudioServiceReceiver(this);
		if (audioServiceReceiver != null) {
			registerReceiver(audioServiceReceiver, intentFilter);
		}
	}
	if (setRingtoneReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver  = new Radio124478$SetRingtoneReceiver(this);
		if (setRingtoneReceiver != null) {
			registerReceiver(setRingtoneReceiver, intentFilter);
		}
	}
	if (playlistReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new Radio124478$PlaylistManagerReceiver(this);
		if (playlistReceiver != null) {
			registerReceiver(playlistReceiver, intentFilter);
		}
	}

	// Brings the screen in line with the service if it is already connected, since broadcasts sent
	// while stopped were missed.
	updateNowPlaying();
}

@Override
protected void onStop() {
	super.onStop();

	// An expandable playlist is saved unless the manager is already saving or expanding it.
	if (playlistExpandable && !Radio124478_PlaylistManager.isSavingOrExpanding(this)) {
		savePlaylist();
	}
	if (loadTask != null) {
		loadTask.cancel(true);
		loadTask = null;
	}
	// bindRequested covers a bind whose connection has not arrived yet, so it is also released.
	if (serviceBound || bindRequested) {
		unbindService(playbackConnection);
		serviceBound = false;
		bindRequested = false;
	}
	if (cacheBound) {
		unbindService(cacheConnection);
		cacheBound = false;
	}
	if (audioServiceReceiver != null) {
		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	if (setRingtoneReceiver != null) {
		unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}
	if (playlistReceiver != null) {
		unregisterReceiver(playlistReceiver);
		playlistReceiver = null;
	}

	// Cleared so the next lookup finds the views again.
	trackTitleView = null;
	seekBar = null;

	// Also clears progressPending, so the spinner is not shown again after the menu is rebuilt.
	hideProgress();

	ActivityTracker.onStop(this);
}

@Override
protected void onUserLeaveHint() {
	if (audioService != null) {
	}
}

}
