/*
 * Shows the station's playlist in a list and lets the user play, pause, stop and step through
 * tracks. Each track also offers context actions: info, share, ringtone, cache download and
 * delete. Playback runs in AudioService, which is bound in onStart together with AudioCacheService
 * and unbound in onStop. Commands go to the service as startService intents, and state comes back
 * through three receivers registered in the same onStart/onStop pair. The playlist is either built
 * directly from the track resource arrays or, when Playlist.isExpandable allows it, loaded or
 * expanded by Radio124442_PlaylistManager, whose broadcasts install it here. Package-private
 * fields are shared with the receivers, service connections and listener classes.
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
import android.text.format.DateUtils;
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

public class Radio124442 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Every use checks this for null; onDestroy clears it.
	 */
	AudioService audioService;
	/**
	 * True from the moment onStart requests the cache-service binding until onStop unbinds it, so
	 * each start binds at most once.
	 */
	boolean serviceReady;
	AudioCacheService audioCacheService;
	private ServiceConnection serviceConnection = new Radio124442AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);
	private Radio124442$AudioServiceReceiver audioServiceReceiver;
	private Radio124442$SetRingtoneReceiver setRingtoneReceiver;
	private Radio124442$PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStateSyncTask cacheSyncTask;
	/**
	 * Set when bindService is called for the audio service. Together with serviceBound, it decides
	 * whether onStop calls unbindService.
	 */
	private boolean bindRequested = false;
	/**
	 * Set by onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Carries the list's scroll state from onRestoreInstanceState to onResume, which applies it
	 * once and then drops it.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;

	/**
	 * Flag used to let us know if the progress (spinning refresh button)
	 * animation should be visible during onCreateOptionsMenu.
	 */
	private boolean refreshPending;

	/**
	 * Flag that indicates whether we have a non-empty list of tracks for the
	 * external folder.
	 */
	private boolean playlistExpandable;

	/**
	 * Decides whether the options menu keeps the refresh item. It is true when the playlist is
	 * expandable and is saved across recreation.
	 */
	private boolean needsRefreshAction;
	/**
	 * True only when the activity is created without saved state. refreshList consumes it the
	 * first time both the playlist and the service are present.
	 */
	boolean needsAutoSelect;
	/**
	 * The file name the playlist manager loads from and saves to.
	 */
	private static final String PLAYLIST_FILENAME = "Radio124442_playlist.json";
	private PlayerType playerType = PlayerType.STREAM;
	Playlist playlist;
	private Toast toast = null;
	private boolean shareVisible = false;
	/**
	 * Read by onStart, onStop and playTrack to decide whether to bind or unbind.
	 */
	boolean serviceBound = false;
	/**
	 * Dialog ids for showDialog and onCreateDialog; id 0 is built by DialogFactory.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	private static final String LIST_STATE_KEY = "listState";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";

	/**
	 * Restored from saved state. While it is true, onPrepareDialog fills the info dialog and
	 * onSaveInstanceState records its scroll position.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched or shown. It is saved as a Parcelable so a fetch can
	 * resume after recreation.
	 */
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private static ThemeResolver themeResolver = new ThemeResolver();
	private static boolean defaultFlag = true;
	/**
	 * -1 means the theme is not resolved yet; onCreate fills it from ThemeHelper.
	 */
	int themeId = -1;
	private TextView trackTitleView;
	private ImageView albumArtView;
	TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	SeekBar seekBar;
	/**
	 * The last text passed to setTrackTitle, even when no title view exists yet. It is saved and
	 * restored under "StatusText", and the receiver compares it with no_track.
	 */
	String statusText;
	ProgressTimer progressTimer = new ProgressTimer(new Radio124442ProgressTimerCallback(this));
	/**
	 * Posted on the time view one second after updateNowPlaying sees the service playing.
	 */
	Runnable positionRefresher = new PositionRefresher(this);
	TrackInfoTask trackInfoTask;

	AsyncLoadTask asyncLoader;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * In context menus the group id selects the action and the item id carries the list position.
	 * onCreateContextMenu adds only the info, ringtone, notification, alarm and share groups.
	 */
	private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_ID_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_ID_PLAY_PAUSE = 15;
	private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_ID_REFRESH = 18;
	private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Stored in the "com.Garvalix.CoranRadio.AudioActivity" shared preferences as an enum name.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	boolean unusedFlag = false;
	private final Handler handler = new Handler();
	/**
	 * Added to list-view positions to get playlist indexes, and subtracted for the reverse. It is
	 * private and no code here assigns it, so it stays 0 and the two index spaces coincide.
	 */
	private int listOffset;
	/**
	 * Display rotation captured in onCreate; -1 means no display was available.
	 */
	private int rotation = -1;

	/**
	 * Example: title "T", album "A", year "Y" gives "T (A, Y)". Artist "B" with no album gives "T
	 * (B)". With no title, only the URI is used. The result passes through the listening_to
	 * format, and is empty when nothing was found.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningTo = "";

		if (item != null) {
			String trackTitle = item.getTitle();

			if (trackTitle != null && trackTitle.length() > 0) {
				listeningTo = trackTitle;

				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only non-empty fields are joined, each separated by ", ", inside one pair of
				// parentheses.
				if (hasAlbum || hasArtist || hasYear) {
					listeningTo += " (";
					if (hasAlbum) {
						listeningTo += album;
						if (hasArtist) {
							listeningTo += ", " + artist;
						}

						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasArtist) {
						listeningTo += artist;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}

					listeningTo += ")";
				}

				// For items that show their URI, the URI is appended after a space.
				if (item.showsUri()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}

					listeningTo += item.getUri();
				}
			} else {
				// A track without a title is described by its URI alone; a null or empty URI
				// leaves the text empty.
				String title = item.getUri();
				if (title != null && title.length() > 0) {
					listeningTo = item.getUri();
				}
			}
		}

		// An empty result stays empty instead of being wrapped in listening_to, so callers can
		// substitute the station name.
		return listeningTo.length() == 0 ? "" : this.getString(R.string.listening_to, listeningTo);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Play hands the whole playlist to the service before starting it. TRACK_INDEX is the
			// playlist's current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the service moves to the previous track;
				// otherwise only the local selection moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle always turns it to
				// SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; having no playlist counts as
				// OFF.
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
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

	/*
	 * Handles a selection from the track context menu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean result;
		AudioItem item;
		Intent intent;

		// The item id is the raw list position set in onCreateContextMenu; -1 means no position
		// and is passed to the superclass.
		int position = menuItem.getItemId();
		if (position != -1) {
			position += listOffset;
			int groupId = menuItem.getGroupId();

			switch (groupId) {
				case CONTEXT_MENU_GROUP_ID_PLAY:
					playTrack(position);
					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_PLAY_PAUSE:
					playTrack(position);
					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_PAUSE:
					// Pause and stop only act on the track the service is currently on in this
					// same playlist; for any other row they do nothing but still report the item
					// as handled.
					if (audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService
									.getPauseAction(), null, this,
									audioService
											.getClass()));
						}
					}
					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_STOP:
					if (audioService != null) {
						if (playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService
									.getStopAction(), null, this,
									audioService
											.getClass()));
						}
					}
					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_REFRESH:
					// Refresh sets the item's cached progress back to 0. For the service's current
					// track, it also resets the playback position and turns off auto-resume.
					if (audioService != null && playlist != null) {
						boolean needsNotification = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position)) {
							needsNotification = true;
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getItemUri(position), 0);
							}
						} else if (audioCacheService != null) {
							needsNotification = true;
							audioCacheService.setProgress(
									playlist.getItemUri(position), 0);
						}

						if (needsNotification) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_RINGTONE:
					// These three act only when their enable flag is set, and the flags are
					// checked again here even though the menu items are added under the same
					// conditions.
					if (ringtoneEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}

					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
					if (notificationEnabled) {
						setAsRingtone(position,
								RingtoneManager.TYPE_NOTIFICATION);
					}

					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_ALARM:
					if (alarmEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}

					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_SHARE:
					intent = null;

					// When the item yields no text, the share text falls back to listening_to with
					// the station name for this theme.
					if (shareEnabled) {
						if (playlist != null) {
							item = playlist.getItem(position);

							if (item != null) {
								String listeningTo = buildListeningText(item);
								if (listeningTo.length() == 0) {
									listeningTo = getString(
											R.string.listening_to,
											ThemeHelper.getStationName(
													this,
													this.themeId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}

					if (intent != null) {
						startActivity(intent);
					}

					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_DELETE:
					if (playlist != null) {
						item = playlist.getItem(position);

						if (item != null) {
							// With the cache service bound, the item is deleted directly;
							// otherwise a DELETE intent carrying FROM_URI starts the service to do
							// it.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(item.getUri());
							} else {
								intent = new Intent(
										"com.Garvalix.CoranRadio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.FROM_URI",
										item.getUri());
								startService(intent);
							}
						}
					}
					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						item = playlist.getItem(position);
						// Only cacheable items that are not live streams can be downloaded.
						// AUTOPLAY true marks this variant; the plain download sends false.
						if (item != null && item.isCacheable()
								&& !item.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item
										.getUri(), false, true);
							} else {
								intent = new Intent(
										"com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.FROM_URI",
										item.getUri());
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}

					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
					if (playlist != null) {
						item = playlist.getItem(position);

						if (item != null && item.isCacheable()
								&& !item.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item
										.getUri(), false, false);
							} else {
								intent = new Intent(
										"com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.FROM_URI",
										item.getUri());
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}

					result = true;
					break;

				case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						item = playlist.getItem(position);

						if (item != null) {
							audioCacheService.cancelDownload(item.getUri());
						}
					}
					result = true;
					break;

				// This only records the item and shows the progress dialog; onPrepareDialog for
				// that dialog starts the actual fetch.
				case CONTEXT_MENU_GROUP_ID_INFO:
					if (playlist != null) {
						item = playlist.getItem(position);
						if (item != null) {
							item.getType().isLiveStream();
							trackInfoItem = item;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					result = true;
					break;

				default:
					result = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			result = super.onContextItemSelected(menuItem);
		}

		return result;
	}

	/**
	 * Called when the activity is created.
	 *
	 * @param savedInstanceState
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// The stub is replaced by radio_controls. NO_ID keeps whatever id the inflated root
		// declares.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();

			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) inflated
						.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						String text = "#bebebe";
						// If ColorParser throws IllegalArgumentException, the title keeps its
						// layout color.
						int color = ColorParser.parseColor(text);
						trackTitleView.setTextColor(color);
					} catch (IllegalArgumentException ex) {
						// ignored
					}
				}
			}
		}

		// The buttons are cached in fields and wired to onClick; updatePlayPauseButtons relies on
		// the same fields.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		/*
		 * If we don't have a theme, we are starting fresh, so we use a default.
		 */
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setupActionBar(ab, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, ab, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		boolean restoringTrackInfo;
		// The track info fields and flags come back from the bundle so the dialog and spinner
		// state survive recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

			trackInfoItem = savedInstanceState
					.getParcelable(TRACK_INFO_ITEM_KEY);

			// Track info counts as restored if it was shown or still being fetched.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

			// Only a non-null saved title is pushed back into the view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");

			needsRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");

		} else {
			restoringTrackInfo = false;
		}

		// Auto-play is attempted only on a fresh start, never after recreation.
		needsAutoSelect = savedInstanceState == null;

		/*
		 * If the playlist manager isn't already loading or expanding the
		 * playlist, we load the saved playlist or build it from the resources.
		 */
		if (!Radio124442_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is idle, expandability is decided from the track-type and
			// track-file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio124442_track_types, R.array.Radio124442_track_files);

			if (playlistExpandable) {
				needsRefreshAction = true;
				// The max age passed to the manager is 0 while track info is being restored, and
				// otherwise DateUtils.DAY_IN_MILLIS (86,400,000 ms).
				loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				playlist = new PlaylistBuilder(this).setName("Radio124442/radio_playlist_504414_378700_124442")
						.setTracks(this, R.array.Radio124442_track_files, R.array.Radio124442_track_titles,
								R.array.Radio124442_track_descriptions, R.array.Radio124442_track_types).setSource(
								PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {

			// Load the playlist settings if necessary.
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, these flags are recomputed; after
				// recreation they already came from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio124442_track_types, R.array.Radio124442_track_files);
				needsRefreshAction = playlistExpandable;
			}

			if (Radio124442_PlaylistManager.isExpanding(this)) {
				// If the menu is not built yet, showRefreshProgress only sets refreshPending, and
				// onCreateOptionsMenu shows the spinner later.
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		// getDefaultDisplay may return null, in which case rotation stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * Called when the context menu needs to be built.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu item id stores info.position without the offset; onContextItemSelected adds
		// listOffset back.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;

		if (playlist != null) {
			// For a position outside the playlist, the menu keeps only what the superclass added.
			if (!playlist.isValidIndex(position)) {
				return;
			}

			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_MENU_GROUP_ID_INFO, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony support; see hasPhoneService.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_ALARM, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ID_SHARE, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 0:
				dialog = DialogFactory.create(this);
				break;

			case TRACK_INFO_DIALOG_ID:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog.Builder alert = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new Radio124442TrackInfoOkListener(this));
				alert.setOnCancelListener(new Radio124442TrackInfoCancelListener(this));
				dialog = alert.create();
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				// An indeterminate spinner; cancelling it goes to TrackInfoLoadCancelListener.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new TrackInfoLoadCancelListener(this));
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;


		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is kept only when shareVisible is true, and its provider gets the current
		// share text.
		if (shareVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider shareActionProvider =
						(ShareActionProvider) menuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for expandable playlists. A spinner request that arrived
		// before the menu existed is applied here.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(menu);
		return result;
	}

	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		AudioService audioService = this.audioService;
		// Cancelling the running info task stops results from arriving after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		this.audioService = null;

		// The album art drawables are released before the view reference is dropped.
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	/**
	 * Plays the selected list item.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view,
			int position, long id) {
		// List positions are mapped to playlist indexes before playing.
		int index = position + listOffset;

		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Called whenever the user selects an item from the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result;

		switch (menuItem.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				result = true;
				break;

			case R.id.refresh:
				// Preferences are saved first, so the list scroll position and current track are
				// stored before the playlist is replaced.
				savePreferences();
				expandPlaylist();
				result = true;
				break;

			case R.id.share:
				startActivity(createShareIntent());
				result = true;
				break;

			case R.id.shuffle_mode_on:
				// Shuffle choices return false, so they also pass through ThemeHelper and the
				// superclass.
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService audioService = this.audioService;
					// The service keeps the index of the track it plays in the shared playlist.
					int index = playlist.getCurrentIndex();
					// The selection is scrolled to the current index; an invalid index, or having
					// no playlist, shows no_current_track.
					if (playlist.isValidIndex(index)) {
						getListView().setSelection(index - listOffset);
						result = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
				result = false;
				break;
		}

		// Unhandled items go to ThemeHelper first and to the superclass only if it also declines
		// them.
		if (!result) {
			result = ThemeHelper.handleOptionsItem(this, menuItem);
			if (!result) {
				result = super.onOptionsItemSelected(menuItem);
			}
		}

		return result;
	}

	/** Called when the activity loses foreground state. */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		// Saves the list scroll position and the playlist's player state and current index each
		// time the activity leaves the foreground.
		savePreferences();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			// Every optional field follows one rule: when it is null or empty, its heading,
			// divider line and text are all set to GONE; otherwise all three are made visible. An
			// empty title shows track_has_no_title instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				/* Handle artist display */
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				/* Handle album display */
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				/* Handle year display */
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				/* Handle shoutcast display */
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				/* Handle description display */
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Posting defers the scroll until after the dialog has laid out its text.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToLatestRunnable(
									this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			AudioItem item = trackInfoItem;

			if (item != null) {
				// Live streams are queried by URI with LiveInfoTask, bundled assets are read
				// through AssetInfoTask, and everything else goes to RemoteInfoTask.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					LiveInfoListener resultListener = new LiveInfoListener(
							this, item);
					LiveInfoTask task = new LiveInfoTask(resultListener);
					trackInfoTask = task;
					task.execute(new String[]{item.getUri()});
				} else {
					trackInfoItem = item;
					InfoResultListener resultListener = new InfoResultListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
								resultListener);
						trackInfoTask = task;
						try {
							String trackFile = item.getUri();

							// The asset path is prefixed with the playlist folder when one is set;
							// for example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
							String audioFolder = (playlist != null) ? playlist.getFolder() : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								trackFile = audioFolder + '/' + trackFile;
							}
							AssetFileDescriptor assetFD = getAssets()
									.openFd(trackFile);
							task.execute(new AssetFileDescriptor[]{assetFD});
						} catch (IOException e) {
							// On failure the fetch state is cleared and the error is reported
							// through a posted runnable, which runs after this method returns.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio124442TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(
								resultListener);
						trackInfoTask = task;
						task.execute(new String[]{item.getUri()});
					}
				}
			} else {
				if (handler != null) {
					// With no item to query, a runnable is posted instead of fetching.
					handler.post(new Radio124442NoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/** Called after onStop has been called, while activity is being restarted. */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded. EXPANDED triggers a new expansion, SAVED loads
		// with a one-day max age, and any other status leaves the list as it is.
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus status = Radio124442_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/** Called when the activity is re-initialized from a previously saved state. */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Stored rather than applied here; onResume restores it onto the list.
		listState = state.getParcelable(LIST_STATE_KEY);
	}

	/** Called when the activity is resumed. */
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
		// Marks the instance as retained until the next onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/** Called when the user presses the back key. */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/** Called when a launched activity returns a result. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Saves the UI state. */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Kept in the field as well as in the bundle.
		listState = getListView().onSaveInstanceState();
		state.putParcelable(LIST_STATE_KEY, listState);
		if (trackInfoItem != null) {
			state.putParcelable(TRACK_INFO_ITEM_KEY, trackInfoItem);
		}

		state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

		// The scroll offset is recorded only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}

		state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", needsRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	/** Called when the activity is becoming visible to the user. */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		// Apply the theme to the action bar.
		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);

		// Re-read on every start, so a changed preference takes effect the next time the activity
		// becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound at most once per start/stop cycle.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; serviceReady is cleared when onStop unbinds it.
		if (!serviceReady) {
			// The cache service is bound once per start; onStop unbinds it and resets this flag.
			serviceReady = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if its field is null; onStop unregisters
		// and nulls all three, so registrations never stack.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio124442$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio124442$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio124442$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the title, time and buttons up to date with the service state.
		updateNowPlaying();
	}

	/** Called when the activity is no longer visible to the user. */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio124442_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called once a binding exists or has been requested.
		if (serviceBound || bindRequested) {
			// Bindings are undone in the same pairs onStart made them, and the flags are reset so
			// the next onStart binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (serviceReady) {
			unbindService(cacheServiceConnection);
			serviceReady = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The view references are dropped; setTrackTitle and the Stopped receiver branch look them
		// up again when needed.
		trackTitleView = null;
		seekBar = null;
		// Hiding the spinner also clears any spinner request that was still waiting for the menu.
		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}

	/** Called when the user presses the Home or Recents key. */
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	private void showRefreshProgress() {
		// Without a menu item yet, the request is remembered in refreshPending for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		refreshPending = false;
	}

	/** Asks the playlist manager to load the saved playlist. */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.Garvalix.CoranRadio.Radio124442.PlaylistManager.action.LOAD", null, this,
				Radio124442_PlaylistManager.class);
		// The manager receives the file name and a max age in milliseconds; its broadcasts report
		// back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		intent.putExtra(
				"com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/*
	 * Asks the playlist manager to expand the playlist from the track
	 * resources.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124442.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio124442_PlaylistManager.class);
		// The named playlist is built without tracks. It is published as the manager's current
		// playlist, and the manager fills it from the resource-array ids in the intent.
		Playlist playlist = new PlaylistBuilder(this).setName("Radio124442/radio_playlist_504414_378700_124442")
				.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();

		if (playlist != null) {
			Radio124442_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124442_track_files);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124442_track_titles);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124442_track_descriptions);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124442_track_types);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			// The manager saves the expanded playlist to the same file that loadPlaylist reads.
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// When no playlist could be built, the list is refreshed with the old playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			this.refreshList(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// The mode saved by setPlaylistMode; without one, the playlist's or the service's.
		String savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE).getString(PLAYLIST_MODE_KEY, null);
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistMode name.
		// Without a stored value, the mode comes from the activity's playlist, then from the
		// service, and otherwise defaults to SEQUENTIAL.
		PlaylistMode result = (savedMode == null) ? null : PlaylistMode.valueOf(savedMode);
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			} else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {
				result = PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	final void savePlaylist() {
		Intent intent = new Intent(
				"com.Garvalix.CoranRadio.Radio124442.PlaylistManager.action.SAVE",
				null, this, Radio124442_PlaylistManager.class);
		intent.putExtra(
				"com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);

		// The playlist is published to the manager before the SAVE intent is sent, since the
		// intent itself carries only the file name.
		Radio124442_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePreferences() {
		// Stores the first visible row and its pixel offset. For example, row 4 scrolled 12 px up
		// gives listIndex 4 and listTop -12, which refreshList passes to setSelectionFromTop.
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int position = (view == null) ? 0 : view.getTop();

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", position);

				if (playlist != null) {
					// The player state is stored by enum name next to the current index.
					editor.putString(PLAYER_STATE_KEY, playlist.getPlayerState().name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private Intent createShareIntent() {
		String listeningTo = "";

		// With a current track in the service, the share text is the service's now-playing text
		// (unless it is the no_track string), followed by the item's URI for items that show one.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				listeningTo = getString(R.string.listening_to, trackTitle);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.showsUri()) {
				if (listeningTo.length() > 0) {
					listeningTo += " ";
				}

				listeningTo += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			listeningTo = buildListeningText(item);
		}

		// Any remaining empty text becomes listening_to with the station name.
		if (listeningTo.length() == 0) {
			listeningTo = getString(
					R.string.listening_to,
					ThemeHelper.getStationName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

		return intent;
	}

	final boolean isPlayingPlaylist() {
		AudioService audioService = this.audioService;

		// True only when both the service and the playlist exist and the service holds this same
		// playlist.
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as no phone.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/*
	 * Configures the adapter for the playlist list view that we render in the custom
	 * list view.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			// The adapter is created once; later calls only swap its playlist.
			if (this.getListAdapter() == null) {
				PlaylistAdapter listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124442);
				setListAdapter(listAdapter);
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) this.getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// The scroll position saved by savePreferences is restored, defaulting to the top.
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}

			// Auto-play runs at most once, and only when the service reports idle; it then starts
			// index 0.
			if (needsAutoSelect && playlist != null && audioService != null) {
				boolean isPlaylistInService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() ||
						(audioService.isIdle() && !isPlaylistInService)) {
					playTrack(0);
				}
				needsAutoSelect = false;
			}
		}
	}

	private void setPlaylistMode(PlaylistMode playlistMode,
			String toastMessage) {
		// The mode is applied to both the activity's and the service's playlists and persisted,
		// which makes getPlaylistMode return it from then on.
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.setPlaylistMode(playlistMode);
		}

		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		// The repeat mode goes to the service, the activity's playlist and the preferences store;
		// PLAYLIST_LOADED and PLAYLIST_EXPANDED still reset the playlist to OFF.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Starts playing the item at the given index, binding to the service if
	 * necessary.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			// The index is set on the playlist before the adapter is read. If the service is not
			// bound, this selection is the only effect.
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);

				// Play always hands over the whole playlist and the index, and turns off
				// auto-resume.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", index);

				startService(intent);

				// Clearing the view reference makes the next updateNowPlaying write the title
				// again, because it only sets the title when this field is null.
				trackTitleView = null;

				// If the service is not yet bound, the same intent is used to bind; otherwise the
				// display is updated at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection,
							BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/** Returns whether a cached file exists for the given URI. */
	boolean isCached(String uri) {
		// True only with a bound cache service, a non-empty URI, and an existing file at the path
		// the service maps that URI to.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected if it is also in the new playlist.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// When the service's playlist does not match the activity's but isSamePlaylist as
				// the new one, the service's position is carried over. Otherwise, if it is not the
				// same as the new one, the method returns without handing anything over.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = serviceList.getCurrentIndex();
					// The service's index is kept if the new playlist has the same item there;
					// otherwise the current item is searched for by identity, then by URI. For
					// example, a service at index 3 playing X, with X at index 5 in the new list,
					// gives 5.
					if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);

							/* If the item isn't found, look it up by its URI. */
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							index = -1;
						}
					}

					// If the item is not found (-1), the new playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's player state is copied into the new playlist whenever the service
				// has a playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused, so a new message replaces the old one instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean assumePlaying) {
		// Pause is shown only when the caller says playing and the service holds this playlist; in
		// every other case play is shown.
		boolean isPlaying = assumePlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	final void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {

			if (audioService.hasCurrentTrack()) {
				// The title is written only after the view reference was cleared (in onStop, or by
				// playTrack), so it is not overwritten on every call.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				// A position of -1 means the service has none, and the time shows "0:00".
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// While the service plays, the position refresh is scheduled one second
						// later.
						timeCurrentView.postDelayed(positionRefresher, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}

			/* Update the play or pause buttons to the correct state. */
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	void setTimeText(String text) {
		// The view is looked up lazily, because onStop and playTrack clear the cached references.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	void setTrackTitle(String title) {
		// The text is recorded before the view lookup, so it is saved even when no title view
		// exists.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private String getTypeLabel(int ringtoneType) {
		String label = null;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;

			default:
				// Only the three RingtoneManager types used by the context menu are accepted; any
				// other value throws.
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}

		return label;
	}

	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// Setting a sound requires mounted external storage, a valid index and a non-live item.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position)
						? playlist.getItem(position)
						: null;

				if (audioItem != null) {
					boolean isStreaming = audioItem.getType().isLiveStream();
					if (isStreaming) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhone = hasPhoneService();
						// A ringtone additionally needs phone support; notification and alarm
						// sounds go ahead without it.
						if (hasPhone || ringtoneType !=
								RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {

			// Without mounted storage, the toast names the requested kind of sound.
			String typeString = getTypeLabel(ringtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeString), Toast.LENGTH_LONG).show();
		}
	}
}
