/*
 * Shows a radio playlist built from the Radio124433 track resource arrays and lets the user play,
 * pause, share, download and set items as sounds. Playback runs in AudioService, driven by start
 * intents that carry TRACK_INDEX and by calls on the audioService field. Downloads go through
 * AudioCacheService. Loading, expanding and saving the playlist go through
 * Radio124433_PlaylistManager, which shares the playlist with this activity through its static
 * current playlist and reports back by broadcast. onStart binds both services and registers the
 * three receivers, which call back into the package-private fields and methods here; onStop saves
 * the playlist, unbinds and unregisters. Much of the code compares the playlist field with the
 * service's playlist through isPlayingPlaylist to decide whether the player UI belongs to this
 * screen.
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

public class Radio124433 extends SherlockListActivity implements
		View.OnClickListener {
	private static boolean enabled;

	private static ThemeResolver titleHelper;

	private View trackInfoView;

	private CacheRefreshTask trackInfoTask;

	/**
	 * Item whose track info is being fetched: set by context menu group 6 before showDialog(3),
	 * read by onPrepareDialog, and saved under GettingTrackInfo so that a recreated activity knows
	 * a fetch was running.
	 */
	AudioItem pendingItem;

	/**
	 * True while the track info dialog (id 2) is up; restored in onCreate, where it makes the
	 * saved playlist load with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Texts for the track info dialog's sections; a null or empty value hides its whole section,
	 * and all of them are kept in the saved state.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and read back in
	 * onCreate.
	 */
	int trackInfoScrollY;

	/**
	 * Metadata task started by onPrepareDialog for dialog 3; cancelled and dropped in onDestroy.
	 */
	TrackInfoTask loadTask;

	/**
	 * True when the track resource arrays need expanding by the playlist manager; gates loading,
	 * saving on stop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Set when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * shows it then, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean refreshing;

	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Refresh item from the latest options menu, or null when the menu is not built yet or has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once.
	 */
	int themeId = -1;

	/**
	 * One toast reused by showToast, so quick taps replace its text instead of queueing toasts.
	 */
	private Toast toast = null;

	/**
	 * These flags gate the context menu's alarm, notification, ringtone and share entries and also
	 * their handlers.
	 */
	private boolean alarmEnabled = false;

	private boolean notificationEnabled = false;

	private boolean ringtoneEnabled = false;

	private boolean shareEnabled = true;

	/**
	 * Whether the options menu keeps the share item with a ShareActionProvider; otherwise the item
	 * is removed.
	 */
	private boolean shareProviderEnabled = false;

	/**
	 * List scroll state from the saved bundle, applied once in onResume and then cleared.
	 */
	private Parcelable listState;

	/**
	 * Both connections are created in the constructor; onStart binds both, and playTrack binds
	 * playerConnection when not bound.
	 */
	private ServiceConnection playerConnection;

	private ServiceConnection cacheConnection;

	boolean serviceBound = false;

	/**
	 * True from the bindService call until onStop; together with serviceBound it keeps onStart
	 * from binding a second time and tells onStop that an unbind is owed.
	 */
	private boolean serviceConnecting = false;

	/**
	 * True only when onCreate ran without saved state; updateListAdapter uses it to start track 0
	 * once and then clears it.
	 */
	boolean firstStart;

	boolean blinkVisible = false;

	/**
	 * Bound playback service, null until connected and after onDestroy; the prev and next paths
	 * rely on isPlayingPlaylist having checked it.
	 */
	AudioService audioService;

	private Radio124433$AudioServiceReceiver audioServiceReceiver;

	private Radio124433$SetRingtoneReceiver ringtoneReceiver;

	private Radio124433$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Bound cache service or null; the download and delete entries fall back to start intents for
	 * AudioCacheService when it is null.
	 */
	AudioCacheService cacheService;

	/**
	 * The activity's playlist; the receivers replace it when the manager loads or expands one, and
	 * it is compared with the service's playlist to tell whether this screen is the one playing.
	 */
	Playlist playlist;

	/**
	 * Added to list positions to get playlist indexes, and subtracted again when
	 * goto_current_track selects a row.
	 */
	private int listOffset;

	private int displayRotation = -1;

	private boolean retainingConfig;

	boolean playerReady;

	/**
	 * Set when onStart binds cacheConnection, cleared when onStop unbinds it.
	 */
	private boolean cacheBound;

	/**
	 * The no-argument Handler attaches to the looper of the thread that constructs the activity;
	 * it posts the track info results from onPrepareDialog.
	 */
	private final Handler handler;

	/**
	 * Player type read from PodcastPreferences at every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	SeekBar seekBar;

	TextView timeCurrentView;

	private TextView trackTitleView;

	private ImageView artworkView;

	/**
	 * Last text passed to setTrackTitle; the receivers compare it with no_track, and it is saved
	 * as StatusText.
	 */
	String statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	/**
	 * Built with a VisibilityToggleTask; started when playback pauses, and stopped with the time
	 * text made visible when playback plays, stops or prepares.
	 */
	ProgressTimer progressTimer;

	/**
	 * Posted one second after updateUi while the service is playing.
	 */
	Runnable timeUpdater;

	AsyncLoadTask pendingTask;

	static {
		enabled = true;
		titleHelper = new ThemeResolver();
	}

	/**
	 * The connections, timer, time updater and handler are made once per activity instance, so
	 * every bind and unbind uses the same connection object, as unbindService requires.
	 */
	public Radio124433() {
		super();
		playerConnection = new PlaybackServiceConnection(this);
		cacheConnection = new CacheServiceConnection2(this);
		progressTimer = new ProgressTimer(new VisibilityToggleTask(this));
		timeUpdater = new ProgressUpdateTask(this);
		handler = new Handler();
	}

	/**
	 * Builds "title (album, artist, composer)" from the non-empty parts only, then appends the URI
	 * if the item shows it. For example, title "A", empty album, artist "B" and composer "C" give
	 * "A (B, C)". With no title, only the URI is used. A null item gives empty text. A non-empty
	 * result is wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem keepme) {
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasComposer;
		String nowText = "";
		boolean hasTitle;
		if (keepme != null) {
			nowText = keepme.getTitle();
			hasTitle = (nowText != null && nowText.length() > 0 ? true : false);
			if (hasTitle == true) {
				String album = keepme.getAlbum();
				hasAlbum = (album != null && album.length() > 0 ? true : false);

				String artist = keepme.getArtist();
				hasArtist = (artist != null && artist.length() > 0 ? true
						: false);

				// The third part comes from getYear.
				String composer = keepme.getYear();
				hasComposer = (composer != null && composer.length() > 0 ? true
						: false);

				if (hasAlbum == true || hasArtist == true || hasComposer == true) {
					nowText += " (";
					if (hasAlbum == true) {
						nowText += album;

						if (hasArtist == true) {
							nowText += ", " + artist;
						}
						if (hasComposer == true) {
							nowText += ", " + composer;
						}
					} else {
						if (hasArtist == true) {
							nowText += artist;
							if (hasComposer == true) {
								nowText += ", " + composer;
							}
						} else {
							if (hasComposer == true) {
								nowText += composer;
							}
						}
					}
					nowText += ")";
				}
				if (keepme.showsUri() == true) {
					if (nowText.length() > 0) {
						nowText += " ";
					}
					nowText += keepme.getUri();
				}
			} else {
				String fileName;
				fileName = keepme.getUri();
				hasAlbum = (fileName != null && fileName.length() > 0 ? true
						: false);
				if (hasAlbum == true) {
					nowText = keepme.getUri();
				} else {
					nowText = "";
				}
			}
		}

		return (nowText.length() == 0 ? "" : getString(R.string.listening_to, nowText));

	}

	/**
	 * Asks SetRingtoneService to install the playlist item at index as the sound of
	 * RingtoneManager type meta, or toasts the first failing check: external storage not mounted,
	 * no playlist, invalid index or null item, a live stream, or a ringtone on a device with no
	 * phone. SetRingtoneReceiver toasts the service's RINGTONE_SET and ERROR broadcasts.
	 * getSoundTypeName throws for any type other than alarm, notification or ringtone on the
	 * storage and live stream paths.
	 */
	private void setAsSound(int index, int meta) {
		Intent serviceIntent;

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) == true) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index) == true) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.getType().isLiveStream() == true) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(meta)),
								Toast.LENGTH_LONG).show();

					} else {
						if (hasPhoneService() == false
								&& meta == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							serviceIntent = new Intent(this,
									SetRingtoneService.class);
							serviceIntent
									.putExtra(
											"com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM",
											item);
							serviceIntent
									.putExtra(
											"com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER",
											playlist.getFolder());
							serviceIntent.putExtra(
									"com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE",
									meta);

							startService(serviceIntent);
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
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(meta)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load Radio124433_playlist.json, passing maxAge as
	 * MAX_AGE_MILLISECS; 86400000 milliseconds is one day. PlaylistManagerReceiver handles the
	 * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and the latter starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent(
				"com.Garvalix.CoranRadio.Radio124433.PlaylistManager.action.LOAD",
				null, this, Radio124433_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
				"Radio124433_playlist.json");

		intent.putExtra(
				"com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * Shows the playlist field in the list: the first call creates a PlaylistAdapter, and later
	 * calls swap the playlist into the existing one. The scroll spot saved by savePosition is then
	 * restored, so the list returns there after every reload. On the first start, track 0 is
	 * played when the service is idle or paused on another playlist; firstStart is cleared only
	 * once the playlist and the service both exist, so the check waits for a call that has both.
	 */
	void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio124433));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int restoreIndex = prefs.getInt("listIndex", 0);
				final int restoreTop = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(restoreIndex, restoreTop);
			}
			if (firstStart == true && playlist != null && audioService != null) {
				final boolean ours = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() == true
						|| (audioService.isPaused() == true && ours == false)) {
					playTrack(0);
				}
				firstStart = false;
			}
		}

	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, which can be
	 * separate objects, then stores its name under PLAYLIST_MODE in the AudioActivity preferences,
	 * where getPlaylistMode looks first. A null or empty toastText shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastText) {
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(mode);

		final SharedPreferences settings = getSharedPreferences(
				"com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Same pattern for repeat mode, except that the service is set through its own setRepeatMode
	 * and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);

		final SharedPreferences settings = getSharedPreferences(
				"com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Play and pause swap visibility: pause shows only when isPlaying is true and the service
	 * plays this activity's playlist. The buttons are looked up lazily, so this works before and
	 * after they are cached.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		final boolean playing = isPlaying
				&& isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the cache service is bound and a file exists at the path it gives for a non-empty
	 * uri; false whenever the service is not bound.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Starts playback at index: the playlist's current index moves, the service gets the playlist
	 * and a play intent carrying TRACK_INDEX, and auto-resume is turned off. Nothing happens
	 * without a service or when the adapter has no item there. Clearing trackTitleView makes the
	 * next updateUi write the new title, since updateUi sets the title only while that view is
	 * unset. When the service is not bound yet, the same intent binds it, and updateUi runs only
	 * when it is already bound.
	 */
	void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		final AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);

				final Intent startIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				startIntent.putExtra(
						"com.Garvalix.CoranRadio.extra.TRACK_INDEX", index);
				startService(startIntent);
				trackTitleView = null;
				if (serviceBound == false) {
					serviceConnecting = true;

					bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
				} else {
					updateUi();
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected in it where possible.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// The index is remapped only when the service's playlist no longer matches the
				// activity's playlist field but is the same playlist as newPlaylist; a service on
				// some other playlist returns at once and is left untouched.
				if (servicePlaylist.matches(playlist) == false) {
					if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					// The service's index is kept only if it points at the service's current item
					// in the new playlist. Otherwise the item is searched in the new playlist, first by identity
					// and then by URI, and -1 means not found.
					int updatedIndex = servicePlaylist.getCurrentIndex();
					if (updatedIndex == -1
							|| AudioItem.isSameItem(
									newPlaylist.getItem(updatedIndex),
									audioService.getCurrentItem()) == false) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							updatedIndex = newPlaylist.indexOf(item);
							if (updatedIndex == -1)
								updatedIndex = newPlaylist.indexOfUri(item
										.getUri());
						} else {
							updatedIndex = -1;
						}
					}
					// For example, if the service plays item X and newPlaylist holds X at position
					// 5, index 5 becomes current; when X is not found, -1 fails isValidIndex and
					// the current index is left as it was.
					if (newPlaylist.isValidIndex(updatedIndex) == true) {
						newPlaylist.setCurrentIndex(updatedIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			// A service with no playlist gets newPlaylist with no index or state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Looks the time view up lazily and caches it; without a time_current view the text is
	 * dropped.
	 */
	void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (result);
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the saved state and the
	 * receivers' no_track checks see the latest title. The view stays cached until onStop or
	 * playTrack clears it.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the Radio124433 resource arrays through the playlist manager. A
	 * named playlist with no tracks set, the current mode and repeat off becomes the manager's
	 * current playlist, and the intent carries the resource IDs, the file name and a request to
	 * save after expanding. The spinner shows until PlaylistManagerReceiver handles
	 * PLAYLIST_EXPANDED or an expansion ERROR. When the builder returns null, the old playlist
	 * stays in the list and a toast says that expansion failed.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent(
				"com.Garvalix.CoranRadio.Radio124433.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio124433_PlaylistManager.class);
		final PlaylistBuilder builder = new PlaylistBuilder(this);
		final Playlist newPlaylist = builder
				.setName("Radio124433/radio_playlist_504414_378700_124433")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Radio124433_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio124433_track_files);

			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio124433_track_titles);

			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio124433_track_descriptions);

			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio124433_track_types);

			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
					"Radio124433_playlist.json");

			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// The mode saved by setPlaylistMode; without one, the playlist's or the service's.
		final String savedMode = getSharedPreferences(
				"com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException when the stored text is not a PlaylistMode name.
		PlaylistMode result = (savedMode == null ? null : PlaylistMode.valueOf(savedMode));
		if (result == null) {
			if (playlist != null)
				result = playlist.getPlaylistMode();
			else if (audioService != null)
				result = audioService.getPlaylistMode();
			else
				result = PlaylistMode.SEQUENTIAL;
		}

		return (result);
	}

	/**
	 * Stores the first visible row and its top offset in pixels, which updateListAdapter feeds
	 * back into setSelectionFromTop, plus the player state and current track index. getPreferences
	 * uses a file private to this activity, separate from the AudioActivity file used for the
	 * modes.
	 */
	private void savePosition() {
		final int position = getListView().getFirstVisiblePosition();
		final View view = getListView().getChildAt(0);
		final int top = (view == null ? 0 : view.getTop());

		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True only when both the service and a playlist exist and the service's playlist is the same
	 * playlist; updateUi and the receivers gate on this.
	 */
	final boolean isPlayingPlaylist() {
		boolean result;
		result = (audioService != null && playlist != null ? playlist
				.isSamePlaylist(audioService.getPlaylist()) : false);

		return (result);
	}

	/**
	 * Needs the time view to be cached already; otherwise the timer keeps running. After stopping,
	 * the time text is forced visible.
	 */
	void stopProgressTimer() {
		if (progressTimer != null && timeCurrentView != null) {
			progressTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Assumes a phone when no TelephonyManager is available; otherwise any phone type except
	 * PHONE_TYPE_NONE counts. setAsSound and the context menu use this to refuse ringtones on
	 * devices without a phone.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return (result);
	}

	/**
	 * Builds a plain-text ACTION_SEND intent. With a current service track, the text is
	 * listening_to around the service's now-playing text, skipped when that text equals no_track,
	 * followed by the item's URI when the item shows one; otherwise it comes from
	 * getNowPlayingText for the playlist's current item. Empty text falls back to listening_to
	 * with the station name. For example, now-playing text equal to no_track and an item without a
	 * shown URI leave the text empty, so the station name is shared.
	 */
	private Intent createShareIntent() {
		String nowText = "";
		boolean hasNowText;
		String shareText;
		if (audioService != null && audioService.hasCurrentTrack() == true) {
			final String itemTitle = audioService.getNowPlayingText();
			hasNowText = (itemTitle != null && itemTitle.length() > 0 && !itemTitle
					.equals(getString(R.string.no_track)));
			if (hasNowText == true) {
				nowText = getString(R.string.listening_to, itemTitle);
			}
			final AudioItem item = audioService.getCurrentItem();
			hasNowText = (item != null && item.showsUri());
			if (hasNowText == true) {
				if (nowText.length() > 0)
					nowText += " ";
				nowText += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowText = getNowPlayingText(playlist.getCurrentItem());
			}
		}
		if (nowText.length() == 0)
			shareText = getString(R.string.listening_to,
					ThemeHelper.getStationName(this, themeId));
		else
			shareText = nowText;

		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return (intent);
	}

	/**
	 * With a refresh item, the progress layout replaces its icon at once; without one, refreshing
	 * records the request so that onCreateOptionsMenu can show it when the menu is built.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Also clears a pending request, so a spinner asked for before the menu existed is not shown
	 * later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshing = false;
	}

	/**
	 * Refreshes the controls only when the service plays this playlist. The title is written only
	 * while trackTitleView is unset, so a title set by the receivers is not overwritten on every
	 * call. A position of -1 shows 0:00, and while the service plays the time updater is posted
	 * once, one second later.
	 */
	final void updateUi() {
		if (audioService != null) {
			if (isPlayingPlaylist() == true) {
				if (audioService.hasCurrentTrack() == true) {
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormat.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying() == true
							&& timeCurrentView != null) {
						timeCurrentView.postDelayed(timeUpdater, 1000);
					}
				} else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService
						.isPlaying());
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist reaches the manager through its
	 * static current playlist, which is set before the service is started.
	 */
	final void savePlaylist() {
		final Intent intent = new Intent(
				"com.Garvalix.CoranRadio.Radio124433.PlaylistManager.action.SAVE",
				null, this, Radio124433_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
				"Radio124433_playlist.json");

		Radio124433_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startProgressTimer() {
		if (progressTimer != null) {
			progressTimer.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the player buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				// Play hands the activity's playlist to the service first, so the service plays
				// this screen's tracks from the current index, or from 0 without a playlist;
				// player type 3 is passed as in onStart.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(
							"com.Garvalix.CoranRadio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.Garvalix.CoranRadio.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they move this playlist's selection and redraw the rows without starting
				// playback.
				if (isPlayingPlaylist() == true) {
					intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist() == true) {
					intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle flips from the mode getPlaylistMode reports to the other one, with a
				// toast naming the new mode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it
				// starts from OFF, so the first tap asks for ONE_TRACK.
				switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF) {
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
				}
			}
		}
	}

	/**
	 * Runs the chosen context menu entry: the item ID is the list position set in
	 * onCreateContextMenu, turned into a playlist index by adding listOffset, and the group ID
	 * picks the action. Groups 1 to 4 repeat the menu's enable flag checks. Any ID other than -1
	 * returns true unless the group is unknown, in which case the superclass decides.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		final int id = item.getItemId();
		if (id != -1) {
			int index = id + listOffset;
			result = true;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled == true) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled == true) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled == true) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled == true) {
					String nowText = "";
					String shareText;
					Intent intent = null;
					if (playlist != null) {
						final AudioItem keepme = playlist
								.getItem(index);
						if (keepme != null) {
							nowText = getNowPlayingText(keepme);
							if (nowText.length() == 0)
								shareText = getString(R.string.listening_to,
										ThemeHelper.getStationName(this, themeId));
							else
								shareText = nowText;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");

							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			// Track info: the item is kept in pendingItem and dialog 3 is shown, and
			// onPrepareDialog then starts the fetch.
			case 6:
				if (playlist != null) {
					final AudioItem keepme = playlist
							.getItem(index);
					if (keepme != null) {
						keepme.getType().isLiveStream();
						pendingItem = keepme;
						showDialog(3);
					}
				}
				break;
			// Only cacheable items that are not live streams are downloaded; the third download
			// argument is true, and the start intent used without a bound cache service passes the
			// same value as AUTOPLAY.
			case 11:
				if (playlist != null) {
					final AudioItem keepme = playlist
							.getItem(index);
					if (keepme != null) {
						if (keepme.isCacheable() == true
								&& keepme.getType().isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(keepme.getUri(), false,
										true);
							} else {
								final Intent intent = new Intent(
										"com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI",
										keepme.getUri());
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				break;
			// Same as group 11 with the flag false.
			case 12:
				if (playlist != null) {
					final AudioItem keepme = playlist
							.getItem(index);
					if (keepme != null) {
						if (keepme.isCacheable() == true
								&& keepme.getType().isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(keepme.getUri(), false,
										false);
							} else {
								final Intent intent = new Intent(
										"com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.FROM_URI",
										keepme.getUri());
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without one nothing happens.
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						final AudioItem keepme = playlist
								.getItem(index);
						if (keepme != null) {
							cacheService.cancelDownload(keepme.getUri());
						}
					}
				}
				break;
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null) {
					boolean sameTrack = false;
					if (playlist != null) {
						sameTrack = (playlist
								.isSamePlaylist(audioService
										.getPlaylist())
								&& playlist.isCurrentIndex(index) == true ? true
								: false);
						if (sameTrack == true) {
							audioService.refresh();
							audioService.setAutoResume(false);
							final Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17:
				if (audioService != null) {
					boolean sameTrack = false;
					if (playlist != null) {
						sameTrack = (playlist
								.isSamePlaylist(audioService
										.getPlaylist())
								&& playlist.isCurrentIndex(index) == true ? true
								: false);
						if (sameTrack == true) {
							audioService.refresh();
							audioService.setAutoResume(false);
							final Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			// Restarts a track from zero: the service position is reset only for the current
			// track, while the cache progress for the item's URI is reset for any row when the
			// cache service is bound. The rows redraw only when something changed.
			case 18:
				if (audioService != null) {
					boolean sameTrack = false;
					boolean changed = false;
					if (playlist != null) {
						sameTrack = (playlist
								.isSamePlaylist(audioService
										.getPlaylist())
								&& playlist.isCurrentIndex(index) == true ? true
								: false);
						if (sameTrack == true) {
							audioService.refresh();
							audioService.setAutoResume(false);

							audioService.resetPosition();
							if (cacheService != null)
								cacheService.setProgress(
										playlist.getItemUri(index), 0);
							changed = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(
										playlist.getItemUri(index), 0);
								changed = true;
							}
						}

						if (changed == true) {
							final BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the cached file directly, or through a DELETE start intent when the cache
			// service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem keepme = playlist
							.getItem(index);
					if (keepme != null) {
						if (cacheService != null) {
							cacheService.deleteItem(keepme.getUri());
						} else {
							final Intent intent = new Intent(
									"com.Garvalix.CoranRadio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI",
									keepme.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return (result);
	}

	/**
	 * Sets up the layout, player buttons, theme and context menu, restores saved state, then
	 * decides where the playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showProgress = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The radio control layout is inflated into the music_controls stub; if the title
			// color fails to parse, the layout's own color stays.
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID means the inflated layout keeps its own ID.
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				final TextView titleText = (TextView) inflated
						.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
						titleText.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {

					}
				}
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		if (themeId == -1)
			themeId = ThemeHelper.getThemeId(this);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false,
					titleHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
		final ListView list = getListView();
		registerForContextMenu(list);
		if (savedInstanceState != null) {
			// Saved state brings back the track info dialog state, the title and the refresh
			// flags; showProgress becomes true when a track info fetch or dialog was live.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			showProgress = (pendingItem != null ? true : showingTrackInfo);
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
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		firstStart = (savedInstanceState == null);
		// When the manager is neither loading nor expanding, an expandable playlist is loaded from
		// its saved file with a one-day maximum age, or 0 when a track info dialog or fetch is
		// being restored; a plain playlist is built straight from the resource arrays and shown.
		// While the manager is busy, no new request is sent and only the flags and the spinner are
		// set.
		if (Radio124433_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio124433_track_types,
					R.array.Radio124433_track_files);
			if (playlistExpandable == true) {
				needRefreshAction = true;
				long maxAge;
				if (showingTrackInfo == false && showProgress == false)
					maxAge = 86400000L;
				else
					maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				final PlaylistBuilder builder = new PlaylistBuilder(
						this);
				playlist = builder
						.setName("Radio124433/radio_playlist_504414_378700_124433")
						.setTracks(this, R.array.Radio124433_track_files,
								R.array.Radio124433_track_titles,
								R.array.Radio124433_track_descriptions,
								R.array.Radio124433_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				updateListAdapter(list);
			}

		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio124433_track_types,
						R.array.Radio124433_track_files);
				// needRefreshAction is set here only on a fresh start; a recreated activity keeps
				// the saved value.
				needRefreshAction = playlistExpandable;
			}
			if (Radio124433_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// The volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the long-press menu for a valid playlist row. Every entry uses the list position as
	 * its item ID, so onContextItemSelected adds listOffset again, and the group ID picks the
	 * action. The track info entry needs a non-null item, and the ringtone entry also needs a
	 * phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index) == true) {
			final AudioItem keepme = playlist.getItem(index);
			if (keepme != null) {
				menu.setHeaderTitle(keepme.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled == true && hasPhoneService() == true)
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled == true)
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled == true)
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled == true)
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);

		}
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll; dialog 3 is the indeterminate progress shown while
	 * track info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 0:
			result = DialogFactory.create(this);
			break;
		case 2:
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			result = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogOkListener(this))
					.setOnCancelListener(
							new DialogCancelListener(this))
					.create();
			break;
		case 3:
			final ProgressDialog progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DownloadCancelListener(this));
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return (result);
	}

	/**
	 * Inflates the radio menu, keeps the share provider with a fresh share intent only when it is
	 * enabled, then adds the default menu. The refresh item is kept and remembered only when a
	 * refresh is needed, and a spinner requested earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareProviderEnabled == true) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshing == true)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the track info task and drops the references to the service, the pending item and
	 * the artwork so that they are not held past the activity.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (artworkView != null) {
			artworkView.setImageDrawable(null);
			artworkView.setBackgroundDrawable(null);
			artworkView = null;
		}
	}

	/**
	 * The row position plus listOffset is the playlist index; negative indexes are ignored.
	 */
	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		final int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(list, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		final int selected = item.getItemId();
		switch (selected) {
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// The shuffle items leave handled false, so after the mode is set the item still goes to
		// ThemeHelper.handleOptionsItem and then to the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// Repeat items count as handled only when a playlist exists.
		case R.id.repeat_mode_off:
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
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
			}
			handled = true;
			break;
		}

		// Items not handled here go to ThemeHelper first, and to the superclass only when
		// ThemeHelper declines.
		if (handled == false) {
			handled = ThemeHelper.handleOptionsItem(this, item) ? true : super
					.onOptionsItemSelected(item);
		}

		return (handled);
	}

	/**
	 * The list position is saved on every pause so that updateListAdapter can restore it after a
	 * reload.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		savePosition();
		retainingConfig = false;
	}

	/**
	 * Fills dialog 2 with the stored track info and, for dialog 3, starts the task that fetches
	 * it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Filled only while showingTrackInfo is set and the dialog view exists; the title
			// falls back to track_has_no_title.
			if (showingTrackInfo == true && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				TextView textView;
				View headerView;
				View lineView;
				boolean hasText;
				// Each section (heading, line and text) is shown with its text when that text is
				// non-empty and hidden as a whole otherwise; artist, album, year, shoutcast and
				// description all follow the same steps.
				headerView = trackInfoView
						.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				hasText = (trackInfoArtist != null && trackInfoArtist.length() > 0);
				if (hasText == true) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				hasText = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
				if (hasText == true) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}


				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				hasText = (trackInfoYear != null && trackInfoYear.length() > 0);
				if (hasText == true) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				hasText = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
				if (hasText == true) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				hasText = (trackInfoDescription != null && trackInfoDescription.length() > 0);
				if (hasText == true) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroller != null) {
							// The scroll is restored by a posted task, which runs after this
							// method returns.
							scroller.post(new ScrollToPositionTask(this,
									scroller));
						}
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams get a LiveInfoTask with a metadata callback; other items get a
				// TrackInfoCallback with an asset or remote task. The running task is kept in
				// loadTask so it can be cancelled.
				if (item.getType().isLiveStream() == true) {
					pendingItem = item;
					final MetadataCallback callback = new MetadataCallback(this,
							item);
					final LiveInfoTask liveTask = new LiveInfoTask(callback);
					loadTask = liveTask;
					liveTask.execute(new String[] { item.getUri() });
				} else {
					pendingItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset() == true) {
						final AssetInfoTask assetTask = new AssetInfoTask(callback);
						loadTask = assetTask;
						try {
							String uri = item.getUri();
							final String folder = (playlist != null ? playlist.getFolder() : null);
							// An asset path is the item URI, prefixed with the playlist folder and
							// a slash when there is a folder; for example, folder radio and URI
							// a.mp3 give radio/a.mp3.
							if (folder == null || "".equals(folder) == true) {
								uri = item.getUri();
							} else {
								uri = folder + "/" + item.getUri();
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(uri) });
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new TrackInfoUpdateTask(this, item));
						}
					} else {
						final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						loadTask = remoteTask;
						remoteTask.execute(new String[] { item.getUri() });
					}
				}

			} else {
				// Without a pending item, a TrackInfoErrorToastTask is posted instead.
				if (handler != null)
					handler.post(new TrackInfoErrorToastTask(this));
			}
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * On return to an expandable playlist, the manager's stored status decides the reload:
	 * EXPANDED starts a new expansion, and SAVED loads the file with the one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable == true) {
			ActivityTracker.onRestart();
			final PlaylistStatus status = Radio124433_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * The list state is held until onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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

	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back. The track info scroll is
	 * written only when the dialog is showing and its view exists. refreshing is saved so that a
	 * spinner pending at save time is shown again by the next options menu.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo == true && trackInfoView != null) {
			final View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshing);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service with a START intent only when it is neither bound nor already
	 * connecting, binds the cache service once, and registers each receiver once; onStop
	 * unregisters and clears them, so each start registers new ones. updateUi then shows the
	 * current playback state.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);
		playbackSource = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceConnecting == false) {
			serviceConnecting = true;
			final Intent serviceIntent = new Intent(
					"com.Garvalix.CoranRadio.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE",
					3);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (cacheBound == false) {
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio124433$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio124433$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio124433$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver,
					filter);
		}

		updateUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
	 * onStart: unbinds both services, unregisters the receivers and clears the cached title view
	 * and seek bar so they are looked up again. The spinner is hidden and any pending spinner
	 * request is dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable == true
				&& Radio124433_PlaylistManager.isSavingOrExpanding(this) == false)
			savePlaylist();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		if (serviceBound == true || serviceConnecting == true) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceConnecting = false;
		}

		if (cacheBound == true) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
