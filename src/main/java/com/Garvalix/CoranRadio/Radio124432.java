/*
 * Shows a radio station's track list and drives playback by sending play, pause, stop, next and
 * previous intents to a bound AudioService. In onCreate the playlist is either built from the
 * Radio124432 resource arrays or, when they describe an expandable playlist, loaded or expanded by
 * Radio124432_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * field. onStart binds the audio and cache services and registers three receivers; onStop saves
 * the playlist, unbinds the services and unregisters the receivers, so service and broadcast
 * updates arrive only between those calls. The receivers update the panel through package-private
 * fields and helpers such as setTrackTitle, updatePlayButtons and refreshList. Dialog 3 starts a
 * track-info loader and dialog 2 displays the track-info fields; those fields survive recreation
 * in the saved bundle, while shuffle, repeat and scroll position go to shared preferences.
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

public class Radio124432 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sFirstRun = true;
	private static ThemeResolver styleHelper = new ThemeResolver();
	private boolean configRetained;

	// Player options
	int themeId = -1;
	/**
	 * These flags gate the context-menu entries for ringtone (group 1), notification (2), alarm
	 * (3) and share (4), plus the share action provider. The class assigns them only here, so the
	 * context menu offers track info and share, and the options menu drops its share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = false;

	/**
	 * Bound to the looper of the thread that constructs the activity; onPrepareDialog posts the
	 * track-info failure and reset tasks through it instead of running them inside the dialog
	 * callback.
	 */
	private final Handler uiHandler = new Handler();
	private Radio124432$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track resources describe a playlist that must be expanded. It then drives
	 * loading in onCreate, saving in onStop and reloading in onRestart, and it survives recreation
	 * in the saved bundle.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	AsyncLoadTask playlistLoader;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu then shows the spinner, and showRefreshProgress clears the flag.
	 */
	private boolean refreshInProgress;

	/**
	 * The playlist on screen, which may be null while a load is pending. PlaylistManagerReceiver
	 * replaces it after a load or an expansion.
	 */
	Playlist playlist;

	// Player state
	private PlayerType playerType = PlayerType.STREAM;
	private Parcelable listState;
	/**
	 * Added to adapter positions to get playlist indexes. Nothing in this class assigns it, so it
	 * stays 0 and list position 3 is playlist index 3.
	 */
	private int listOffset;
	/**
	 * Set when bindService has been called for the audio service. It keeps onStart from binding
	 * again and makes onStop unbind even before serviceBound turns true.
	 */
	private boolean bindRequested = false;
	boolean serviceBound = false;
	/**
	 * True from the cache bindService call in onStart until the unbind in onStop.
	 */
	boolean cacheBound;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageView artworkView;
	/**
	 * The last title handed to setTrackTitle. It is saved as StatusText, restored in onCreate, and
	 * compared against the no_track string by the audio receiver.
	 */
	String statusText;
	AudioService audioService;
	AudioCacheService audioCacheService;

	/**
	 * One toast is reused, so each mode message replaces the text of the previous one.
	 */
	private Toast statusToast = null;
	private View trackInfoView;
	private InfoRefreshTask infoRefreshTask;
	boolean showingTrackInfo;

	boolean blinkState = false;
	/**
	 * True only for a fresh creation with no saved bundle; refreshList uses it to auto-play the
	 * first track once.
	 */
	boolean initialLoadPending;
	/**
	 * Drives the time blinking, started and stopped through startTimeBlinking and
	 * stopTimeBlinking.
	 */
	ProgressTimer progressTicker = new ProgressTimer(new ProgressListener(this));
	/**
	 * The display rotation recorded at the end of onCreate; it stays -1 if no display is returned.
	 */
	private int lastRotation = -1;

	// Broadcast receivers
	private Radio124432$AudioServiceReceiver audioServiceReceiver;
	private Radio124432$SetRingtoneReceiver setRingtoneReceiver;

	// Connection to a background service
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	/**
	 * Both connection objects receive this activity; onStart binds with these instances and onStop
	 * unbinds with the same ones, as unbindService requires.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection(
			this);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps run in this order: layout and controls, theme, saved state, playlist setup, then
		// volume stream and tracking. The playlist step needs the list view and the restored
		// flags, so it must come after the restore.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflate the music controls panel.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated with radio_controls and given no id, so the panel's views are then
		// found by their own ids.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedStub = stub.inflate();
			if (inflatedStub == null) {
				// No view available
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflatedStub
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A parse failure just leaves the title color set by the layout.
						trackTitle.setTextColor(ColorParser
								.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore an invalid color
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Each transport button found in the layout sends its clicks to onClick.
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

		// -1 marks an unresolved theme; the resolved id is reused by onStart and by the share
		// texts for the station name.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false,
					styleHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();

		registerForContextMenu(listView);

		// Restore saved state
		boolean infoDialogPending = false;
		// The keys mirror onSaveInstanceState. They restore the track-info dialog data, the title
		// and the refresh flags after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A saved info item means a track-info fetch was running when the activity was saved.
			if (trackInfoItem != null) {
				infoDialogPending = true;
			}
			trackTitleInfo = savedInstanceState
					.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackYear = savedInstanceState
					.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// setTrackTitle stores statusText again and shows it if the title view is already
				// present.
				setTrackTitle(statusText);
			}

			refreshInProgress = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable", false);
		}

		// No bundle means a first launch, so the first loaded playlist may start playing by
		// itself.
		initialLoadPending = savedInstanceState == null;

		// When the manager is already loading or expanding, no new request is sent. The flags are
		// recomputed only on a fresh start, and the spinner is shown for a running expansion.
		final boolean isLoadingOrExpanding = Radio124432_PlaylistManager.isLoadingOrExpanding(this);
		if (!isLoadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio124432_track_types, R.array.Radio124432_track_files);

			if (playlistExpandable) {
				// Load saved playlist
				needRefreshAction = true;
				// Example: with the info dialog showing or its fetch pending, maxAge is 0;
				// otherwise it is 86400000.
				long maxAge = showingTrackInfo || infoDialogPending ? 0
						: 86400000L; // 1 day in ms
				loadPlaylist(maxAge);
			} else {
				// Build playlist
				playlist = new PlaylistBuilder(this)
						.setName("Radio124432/radio_playlist_504414_378700_124432")
						.setTracks(this,
								R.array.Radio124432_track_files,
								R.array.Radio124432_track_titles,
								R.array.Radio124432_track_descriptions,
								R.array.Radio124432_track_types)
						.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
				// The non-expandable playlist just built from the four resource arrays, with
				// repeat OFF and the saved or current playlist mode, is shown at once.
				refreshList(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio124432_track_types, R.array.Radio124432_track_files);
				needRefreshAction = playlistExpandable;
			}

			// refreshMenuItem is still null here, so this only sets refreshInProgress;
			// onCreateOptionsMenu shows the spinner later.
			if (Radio124432_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Set desired volume control
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			lastRotation = d.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Each entry's group id names the action and its item id carries the adapter position,
		// which onContextItemSelected turns back into a playlist index.
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Entries appear only for an index the playlist accepts. A null track still gets the
		// generic header, but no info entry.
		int index = adapterInfo.position + listOffset;

		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
				menu.add(6, adapterInfo.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// isNotGsmPhone is true when there is no TelephonyManager or its phone type is not
				// PHONE_TYPE_NONE. The ringtone entry needs both this check and ringtoneEnabled.
				if (isNotGsmPhone()) {
					menu.add(1, adapterInfo.position, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, adapterInfo.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, adapterInfo.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterInfo.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the adapter position. An id of -1, or an unknown group, goes to the
		// superclass; every listed group returns true even when its guard lets nothing happen.
		int trackPosition = item.getItemId();
		if (trackPosition != -1) {
			// Convert the adapter position to a playlist index
			trackPosition += listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackPosition);
						if (track != null) {
							// Get a description of the track
							String descr = describeTrack(track);

							// describeTrack returns "" only for a track with neither title nor
							// URI; the share text then names the station instead.
							if (descr.length() == 0) {
								descr = getString(
										R.string.listening_to,
										ThemeHelper.getStationName(this, themeId));
							}

							// Share it
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, descr);

						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackPosition);
					if (track != null) {
						track.getType().isLiveStream();
						trackInfoItem = track;
						// Dialog 3 is the progress dialog, and onPrepareDialog(3) starts the info
						// loader for trackInfoItem, so the item must be set first.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackPosition);
					// Groups 11 and 12 download a cacheable, non-live track through the bound
					// cache service, or by starting that service with a DOWNLOAD intent when it is
					// not bound. They differ only in the third download argument and the AUTOPLAY
					// extra: true for 11, false for 12.
					if (track != null && track.isCacheable()) {
						if (!track.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", track.getUri());
								intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackPosition);
					if (track != null && track.isCacheable()) {
						if (!track.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", track.getUri());
								intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without one, nothing is sent.
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(trackPosition);
					if (track != null) {
						audioCacheService.cancelDownload(track.getUri());
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both start the chosen track.
				playTrack(trackPosition);
				break;
			case 15:
				playTrack(trackPosition);
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause (16) and stop (17) act only when the service holds this playlist and
					// the chosen row is its current index; auto-resume is switched off before the
					// intent is sent.
					boolean inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackPosition);
					if (inCurrentPlaylist) {
						audioService.refresh();
						audioService.setAutoResume(false);
						// Send a pause signal to the service
						Intent intent = new Intent(
								audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackPosition);
					if (inCurrentPlaylist) {
						audioService.refresh();
						audioService.setAutoResume(false);
						// Send a stop signal to the service
						Intent intent = new Intent(
								audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// Resetting clears the service position only for the current track in this
					// playlist. Any track gets its cache progress set to 0 when the cache service
					// is bound, and the list is redrawn only when something was reset.
					boolean updateDisplay;
					boolean inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackPosition);
					if (inCurrentPlaylist) {
						// Track is in current playlist
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackPosition), 0);
						}
						updateDisplay = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(trackPosition), 0);
						updateDisplay = true;
					} else {
						updateDisplay = false;
					}

					if (updateDisplay) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackPosition);
					if (track != null) {
						if (audioCacheService != null) {
							// Deleting a cached copy goes through the bound cache service or,
							// without one, a DELETE intent that starts it.
							audioCacheService.deleteItem(track.getUri());
						} else {
							Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", track.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackPosition = position + listOffset; // Adjust for offset
													// playlist
		if (trackPosition >= 0) { // Make sure it is valid
			// playTrack sets the playlist index and reads the list adapter, which refreshList must
			// already have installed.
			playTrack(trackPosition);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the whole playlist to the service and asks for its current index
					// (0 when there is no playlist) with player type 3.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(
							"com.Garvalix.CoranRadio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex()
									: 0);
					intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE",
							3);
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
				// While the service plays this playlist, the service moves to the previous track
				// itself. Otherwise only the local playlist cursor moves, and the list is redrawn
				// to show it.
				if (isPlayingOwnPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				if (isPlayingOwnPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes
				// SEQUENTIAL, saved and announced by setPlaylistMode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));

				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
				// it counts as OFF, so a tap selects ONE_TRACK.
				RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Builds the share text. Example: title "T", artist "Ar", album "Al" gives "T (Ar, Al)". A
	 * link item then gets " " and its URI appended. A non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem track) {
		String descr = "";

		if (track != null) {
			descr = track.getTitle();
			// A missing title yields the bare URI, with no artist details and no showsUri suffix.
			if (descr == null || descr.length() <= 0) {
				String uri = track.getUri();
				if (uri != null && uri.length() > 0) {
					descr = track.getUri();
				} else {
					descr = "";
				}
			} else {
				String artist = track.getArtist();
				String album = track.getAlbum();
				String year = track.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only with at least one detail. Example: title "T" with only
				// year "Y" gives "T (Y)"; with artist "Ar" and year "Y" it gives "T (Ar, Y)".
				if (hasArtist || hasAlbum || hasYear) {
					descr += " (";
					if (hasArtist) {
						descr += artist;
						if (hasAlbum) {
							descr += ", " + album;
						}

						if (hasYear) {
							descr += ", " + year;
						}
					} else if (hasAlbum) {
						descr += album;
						if (hasYear) {
							descr += ", " + year;
						}
					} else if (hasYear) {
						descr += year;
					}
					descr += ")";
				}

				if (track.showsUri()) {
					if (descr.length() > 0) {
						descr += " ";
					}

					descr += track.getUri();
				}

			}
		}

		// An empty description stays "" so callers can substitute the station name.
		return descr.length() == 0 ? "" : getString(R.string.listening_to, descr);
	}

	private void setTrackAsSound(int index, int type) {
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone type other than none. Each failure ends with its own
		// toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track;
				if (playlist.isValidIndex(index)) {
					track = playlist.getItem(index);
				} else {
					track = null;
				}
				if (track != null) {
					if (track.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						// isNotGsmPhone is false only when a TelephonyManager reports
						// PHONE_TYPE_NONE, and then only the ringtone type is refused.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the sound type;
						// SetRingtoneReceiver turns its RINGTONE_SET or ERROR broadcast into a
						// toast.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", track);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names. setTrackAsSound passes only those three, so
	 * this class never reaches the exception.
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

	/**
	 * Starts a LOAD request for Radio124432_playlist.json, passing maxAge as MAX_AGE_MILLISECS;
	 * PlaylistManagerReceiver handles the LOADED or NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.action.LOAD", null, this,
				Radio124432_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124432_playlist.json");
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Installs or updates the PlaylistAdapter, restores the scroll position and may auto-start
	 * playback; a null list view skips all of it, including the auto-play.
	 */
	void refreshList(ListView view) {
		if (view != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124432));
			} else {
				// The cast assumes the only adapter ever set is the PlaylistAdapter created above.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the saved list position
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// listIndex and listTop are written by savePosition; the defaults 0 and 0 scroll
				// to the top.
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Start playing the first track on the first load if the player is free
			if (initialLoadPending && playlist != null && audioService != null) {
				// A free player is an idle (stopped) one, whichever playlist it holds.
				if (audioService.isIdle()) {
					playTrack(0);
				}
				// Cleared after the first attempt even if the service was busy. A call made before
				// the service or playlist exists leaves it pending for the next one.
				initialLoadPending = false;
			}
		}
	}

	void playTrack(int index) {
		if (playlist != null) {
			// The playlist index and the adapter position are the same number here.
			// getListAdapter() must already be set, since it is dereferenced without a check.
			playlist.setCurrentIndex(index);
		}
		if ((AudioItem) getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updateNowPlaying write the new track's title, since
			// it only sets the title when trackTitleView is null.
			trackTitleView = null;
			// When not yet bound, the play intent itself is used to bind; otherwise the panel is
			// refreshed at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	// Hands the activity's playlist to the service, keeping the service's current track
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// PlaylistManagerReceiver passes the playlist field itself, so matches and
				// isSamePlaylist look at the same object. A different playlist leaves the
				// service's own playlist untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Try to make track positions match
					int trackIndex = servicePlaylist.getCurrentIndex();
					// When the service's index does not point at its current item in the new
					// list, the item is looked up there, first as an item and then by URI. If both
					// fail, -1 leaves the new playlist's index as it was.
					if (trackIndex == -1
							|| !AudioItem.isSameItem(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// Example: the service is on index 2, but item 2 of the new list differs. If
					// the service's current item sits at 5, index 5 becomes current; if neither
					// indexOf nor indexOfUri finds it, -1 fails this check.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's player state is copied whenever the service has a playlist,
				// whether or not the two matched.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no playlist; newPlaylist is then handed over as it
			// is.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the service gives for it.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Fixed switches: artwork off, time on, now-playing text on, audio cache off. The receivers
	 * call several of them without using the result.
	 */
	static boolean isArtworkEnabled() {
		return false;
	}

	static boolean isTimeEnabled() {
		return true;
	}

	static boolean isNowPlayingEnabled() {
		return true;
	}

	static boolean isAudioCacheEnabled() {
		return false;
	}

	/**
	 * Always OFF, so loaded playlists get repeat off regardless of the REPEAT_MODE preference.
	 */
	static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}

	/**
	 * Does nothing until the time view has been found; otherwise it stops the ticker and forces
	 * the time visible again.
	 */
	void stopTimeBlinking() {
		if (progressTicker != null && timeCurrentView != null) {
			progressTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the ticker even when the time view has not been found yet.
	 */
	void startTimeBlinking() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * The seek bar is looked up on demand because onStop clears the field.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE,
	 * and toasts only a non-empty message. The options menu passes null, so it changes the mode
	 * silently.
	 */
	private void setRepeatMode(RepeatMode mode, String display) {
		// Change the service if valid
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Update the playlist
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Save the repeat mode (for use in player)
		SharedPreferences settings = getSharedPreferences(
				"com.Garvalix.CoranRadio.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Notify the user of the change
		if (display != null && display.length() > 0) {
			showToast(display);
		}
	}

	/**
	 * Both the activity's playlist and the service's copy are changed, since they may be different
	 * objects; getPlaylistMode reads PLAYLIST_MODE back before anything else.
	 */
	private void setPlaylistMode(PlaylistMode mode, String display) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist()
				: null);
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}

		// Save the playlist mode (for use in player)
		SharedPreferences settings = getSharedPreferences(
				"com.Garvalix.CoranRadio.AudioActivity", 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Notify the user of the change
		if (display != null && display.length() > 0) {
			showToast(display);
		}

	}

	private void showToast(String display) {
		if (display != null && display.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(display);
				statusToast.show();
			}
		}
	}

	void updatePlayButtons(boolean playing) {
		// Pause shows only when playing and the service holds this playlist. Example: while the
		// service plays another playlist, play stays visible even with playing true.
		boolean showPause = playing && isPlayingOwnPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text is still saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Seeds the manager with a playlist built without tracks under the fixed name, then sends an
	 * EXPAND request. The request carries the resource ids for files, titles, descriptions and
	 * types, plus SAVE_AFTER_EXPANDING true.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio124432_PlaylistManager.class);
		Playlist expanded = new PlaylistBuilder(this).setName("Radio124432/radio_playlist_504414_378700_124432")
				.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (expanded != null) {
			Radio124432_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio124432_track_files);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio124432_track_titles);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio124432_track_descriptions);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio124432_track_types);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124432_playlist.json");
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder returns null, the user gets a toast and the current list is redrawn
			// instead.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// The mode saved by setPlaylistMode; without one, the playlist's or the service's.
		String savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0).getString("PLAYLIST_MODE", null);
		// A saved name that is not a PlaylistMode constant makes valueOf throw. Example: a saved
		// "SHUFFLE" wins over a playlist in SEQUENTIAL mode.
		PlaylistMode mode = savedMode == null ? null : PlaylistMode.valueOf(savedMode);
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

	private void savePosition() {
		// Stores the first visible row and its pixel top so refreshList can restore the same
		// scroll; with no child rows, the top is 0.
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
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

	final boolean isPlayingOwnPlaylist() {
		// False whenever the service or either playlist is null.
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isNotGsmPhone() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private Intent createShareIntent() {
		// Text comes from the service's now-playing text plus the URI of a showsUri item, else
		// from the playlist's current item via describeTrack, else the station name. Example:
		// now-playing "X" and item URI "u" give listening_to("X") + " u"; an empty or no_track
		// text leaves just "u".
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem track = audioService.getCurrentItem();
			if (track != null && track.showsUri()) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + track.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeTrack(playlist.getCurrentItem());
		}
		String shareText = text.length() == 0
				? getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	private void showRefreshProgress() {
		// With the menu item present, the spinner is shown and the pending flag cleared; otherwise
		// the flag waits for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			// Show the progress once the action item exists
			refreshInProgress = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.action.SAVE", null, this,
				Radio124432_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124432_playlist.json");
		// The playlist is handed to the manager through setCurrentPlaylist before the SAVE request
		// starts.
		Radio124432_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;

		// A running info loader is cancelled, and the info item and the service reference are
		// dropped; artwork drawables are cleared as well.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;

		audioService = null;
		if (artworkView != null) {
			artworkView.setImageDrawable(null);
			artworkView.setBackgroundDrawable(null);
			artworkView = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 0 comes from DialogFactory. Dialog 2 is the track-info view, kept in
		// trackInfoView for onPrepareDialog to fill. Dialog 3 is the indeterminate progress shown
		// while info loads.
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this)).create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			break;
		}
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

		// Hide or show share provider menu item
		if (shareProviderEnabled) {
			// The share intent is built now, so it reflects the track at the time the menu is
			// created.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					provider.setShareIntent(intent);
				}
			}

		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item exists only for expandable playlists; a spinner requested earlier is
		// applied now that the item is found.
		if (needRefreshAction) {
			// Inflate the refresh action item
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// Shuffle items return handled false, so ThemeHelper and the superclass also see them;
		// repeat items count as handled only when there is a playlist.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so refreshList can return to it after the
			// expansion.
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
				// The service keeps the index of the track it plays in the shared playlist.
				int index = playlist.getCurrentIndex();
				if (playlist.isValidIndex(index)) {
					// Subtracting listOffset turns the playlist index back into a list position;
					// an invalid index falls through to the no_current_track toast.
					getListView().setSelection(index - listOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();

		// The scroll position is stored on every pause.
		savePosition();

		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, shoutcast, description) shows its heading, rule
			// and text only for a non-empty value and hides all three otherwise. The title falls
			// back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackTitleInfo != null && trackTitleInfo.length() > 0) {
						titleView.setText(trackTitleInfo);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll task is posted instead of run, so it happens after this
							// call returns.
							scrollView.post(new ScrollToEndTask(this, scrollView));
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
		} else if (id == 3) {
			AudioItem track = trackInfoItem;
			if (track != null) {
				// Live streams use LiveInfoTask on the URI, asset tracks use AssetInfoTask on an
				// opened file descriptor, and other tracks use RemoteInfoTask on the URI. Each
				// task is kept in trackInfoLoader so onDestroy can cancel it.
				if (track.getType().isLiveStream()) {
					// Read the stream's metadata
					trackInfoItem = track;
					TrackLoadCallback streamListener = new TrackLoadCallback(this, track);
					LiveInfoTask streamTask = new LiveInfoTask(streamListener);
					trackInfoLoader = streamTask;
					streamTask.execute(new String[] { track.getUri() });
				} else {
					trackInfoItem = track;
					TrackFetchCallback fileListener = new TrackFetchCallback(this, track);
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(fileListener);
						trackInfoLoader = assetTask;
						try {
							String path = track.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							// If the asset cannot be opened, the loader and the item are cleared
							// and the failure task is posted to the handler.
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackFetchFailedTask(this, track));
							}
						}
					} else {
						RemoteInfoTask fileTask = new RemoteInfoTask(fileListener);
						trackInfoLoader = fileTask;
						fileTask.execute(new String[] { track.getUri() });
					}
				}
			} else if (uiHandler != null) {
				// With no item to fetch, a reset task is posted instead.
				uiHandler.post(new ResetTrackTask(this));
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

		// Only expandable playlists reload here: EXPANDED triggers a fresh expansion, SAVED a load
		// with a one-day max age, and other statuses nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus state = Radio124432_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				// Load previously saved data.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		// Update the theme in the action bar
		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);

		// Update player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind player service
		if (!serviceBound && !bindRequested) {
			// Set before binding so a later onStart does not bind again while the connection is
			// still pending.
			bindRequested = true;
			Intent intent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this,
					AudioService.class);
			// Uses player type 3, the same value the play button sends.
			intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind cache service
		if (!cacheBound) {
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop nulls
		// the field after unregistering, so each start registers once.
		if (audioServiceReceiver == null) {
			// Register for receiving updates
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio124432$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register for receiving updates
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Radio124432$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register for receiving updates
			IntentFilter filter = new IntentFilter(
					"com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio124432$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the panel in case the service connection already exists.
		updateNowPlaying();
	}

	final void updateNowPlaying() {
		// If playing, show name of current song
		if (audioService != null && isPlayingOwnPlaylist()) {
			// All of this runs only while the service plays this playlist; without a current track
			// the time simply reads "0:00".
			if (audioService.hasCurrentTrack()) {
				// The title is set only when no view is cached; playTrack and onStop arrange that
				// by clearing the field.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				// A position of -1 is shown as "0:00".
				if (pos != -1) {
					setTimeText(TimeFormat.format(pos));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// timeUpdater is posted once, 1000 ms later, on the time view's queue.
						timeCurrentView.postDelayed(timeUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist
		if (playlistExpandable
				&& !Radio124432_PlaylistManager.isSavingOrExpanding(this)) {
			// Saved only when the manager is not already saving or expanding.
			savePlaylist();
		}

		if (infoRefreshTask != null) {
			infoRefreshTask.cancel(true);
			infoRefreshTask = null;
		}

		// Also unbinds when a bind was only requested, since bindService has already been called
		// then.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister for receiving service updates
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

		// Cached views are dropped so later lookups find them again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the list position
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is saved only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackTitleInfo);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackDescription);

		// refreshInProgress goes under StartProgressWhenActionReady, the key onCreate reads back.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the list position
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// configRetained is set here and cleared again in onPause.
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The saved list state is applied once and then dropped, so later resumes keep the user's
		// own scroll.
		if (listState != null) {
			// Being restored
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * The track-info values are shown by onPrepareDialog(2) and saved across recreation;
	 * trackInfoScrollY holds the dialog's scroll offset.
	 */
	int trackInfoScrollY;
	String trackTitleInfo;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	AudioItem trackInfoItem;
	/**
	 * The running info task, cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Posted by updateNowPlaying while the service is playing.
	 */
	Runnable timeUpdater = new TimeUpdateTask(this);
}
