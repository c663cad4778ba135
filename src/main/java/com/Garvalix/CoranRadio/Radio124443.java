/*
 * Runs the radio playlist screen. It builds or loads the station playlist, shows it as a list, and
 * drives playback through a bound audio service and downloads through a bound cache service.
 * onCreate inflates the control panel and either builds the playlist from resource arrays or asks
 * the playlist manager service to load a saved copy, whose result arrives through a receiver
 * registered in onStart. onStart binds both services and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so the service fields and cached views are only dependable
 * between those calls. Shuffle and repeat changes are copied into the service's playlist and
 * stored in shared preferences.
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

public class Radio124443 extends SherlockListActivity implements View.OnClickListener {
	// Theme support
	private static ThemeResolver		styleHelper							= new ThemeResolver();
	private static boolean				enabled								= 
																						true;
	// Layout views
	private View						trackInfoView;
	private TextView					trackTitleView;
	/**
	 * Package-visible so the receivers can update it; onStop sets it to null, and it is looked up
	 * again only in the Stopped case.
	 */
	SeekBar								seekBar;
	/**
	 * Found lazily by showCurrentTime; the receivers set it visible again after stopping the
	 * paused blink.
	 */
	TextView							timeCurrentView;
	private ImageView					albumArtView;
	private ImageButton					playButton;
	private ImageButton					pauseButton;
	private ImageButton					stopButton;
	// Persistent fields
	int									themeId										= -1;
	/**
	 * The screen's playlist, replaced by PlaylistManagerReceiver and compared with the service's
	 * playlist to decide whether this screen is the one playing.
	 */
	Playlist							playlist;
	/**
	 * Copy of the last title text set by showTrackTitle, compared with no_track by the receivers
	 * and kept in the saved instance state.
	 */
	String								statusText;
	// AsyncTasks
	AsyncLoadTask						fetchTask;
	private PlaylistCacheSyncTask		playlistTask;
	/**
	 * Track-info lookup started for dialog 3; onDestroy cancels it.
	 */
	TrackInfoTask						infoTask;
	// Non-persistent fields
	private boolean						playlistIsExpandable;
	/**
	 * True only on a fresh create; updateList uses it to start track 0 once.
	 */
	boolean								firstLoad;
	private PlayerType					streamType									= PlayerType.STREAM;
	private Toast						toast										= null;
	boolean								serviceBound								= false;
	/**
	 * Marks a bindService call that has been made, so onStart does not bind twice and onStop
	 * unbinds even when the connection never reported back.
	 */
	private boolean						bindRequested								= false;
	boolean								cacheServiceBound							= false;
	int									trackInfoScrollY;
	String								trackInfoTitle, trackInfoAlbum,
											trackInfoArtist, trackInfoYear,
											trackInfoShoutcast,
											trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching; it is saved in the instance state so the lookup can be
	 * rebuilt after recreation.
	 */
	AudioItem							pendingTrack;
	AudioService						audioService;
	AudioCacheService					audioCacheService;
	// Broadcast receivers
	private Radio124443$AudioServiceReceiver		audioServiceReceiver;
	private Radio124443$SetRingtoneReceiver			setRingtoneReceiver;
	private Radio124443$PlaylistManagerReceiver		playlistManagerReceiver;
	// Ringtone, notification, alarm and share settings
	private boolean						ringtoneEnabled							= false;
	private boolean						notificationEnabled						= false;
	private boolean						alarmEnabled							= false;
	private boolean						shareEnabled							= true;
	private boolean						shareInMenu								= 
																						false;
	// Activity stuff
	private MenuItem					refreshMenuItem;
	/**
	 * Remembers a spinner request made before onCreateOptionsMenu has found the refresh item.
	 */
	private boolean						refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean						needRefreshAction;
	boolean								showingTrackInfo;
	private boolean						configurationChanging;
	/**
	 * Added to list row positions to get playlist indices in clicks and context menus, and
	 * subtracted when scrolling to a track.
	 */
	private int							listOffset;
	boolean								autoplayPending;
	private Parcelable					listState;
	private final Handler				handler								= 
																						new Handler();
	private int							lastRotation							= -1;
	// Service connections
	private ServiceConnection			audioConnection						= new PlayerServiceConnection(
																						this);
	/**
	 * Both connections are passed to bindService in onStart (and playTrack for audio) and to
	 * unbindService in onStop.
	 */
	private ServiceConnection			cacheConnection						= new CacheServiceConnection4(
																						this);
	// Runnables
	ProgressTimer						positionTimer							= 
																						new ProgressTimer(
																						new BlinkRunnable(
																						this));
	/**
	 * Posted on the time view one second ahead by refreshPlaybackDisplay while the service is
	 * playing.
	 */
	Runnable							updateRunnable						= 
																						new ProgressUpdateRunnable2(
																						this);

	/**
	 * Builds the share/status line, wrapped in the listening_to string unless the label is empty,
	 * in which case an empty string is returned. Title "T", artist
	 * "A", year "Y" gives "T (A, Y)". Title "T" with album "B" only gives "T (B)". With no title
	 * the URI is used alone, and with neither the label is empty. A null item also gives an empty
	 * label.
	 */
	private String formatTrackLabel(AudioItem item) {
		String label;
		if (item != null) {
			label = item.getTitle();
			if ((label != null) && (label.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = label + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasYear)
						details = details + year;
					label = details + ")";
				}
				// When the item shows its URI it is appended after a space, so "T (A)" with URI
				// "u" becomes "T (A) u".
				if (item.showsUri()) {
					if (label.length() > 0)
						label = label + " ";
					label = label + item.getUri();
				}
			} else {
				String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0))
					label = item.getUri();
				else
					label = "";
			}
		} else
			label = "";
		return (label.length() == 0) ? "" : getString(R.string.listening_to, label);
	}

	/**
	 * Checks, in this order, external storage, a playlist, an item at a valid index, a non-live
	 * item and, for ringtones, a phone-capable device, and toasts the first failure. Otherwise
	 * SetRingtoneService is started, and its result broadcast is toasted by SetRingtoneReceiver.
	 * The type must be one of the three RingtoneManager types, or getRingtoneTypeName throws while
	 * building a failure toast.
	 */
	private void setRingtoneForItem(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				// An index outside the playlist gives null and the could-not-get-item toast
				// instead of an exception.
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				else
					item = null;
				if (item != null) {
					if (item.getType().isLiveStream())
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					else if (!isPhoneCapable()
							&& (type == RingtoneManager.TYPE_RINGTONE))
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
	 * MAX_AGE_MILLISECS extra; onCreate passes 0 or one day (86,400,000 ms), and
	 * PlaylistManagerReceiver handles the LOADED or NOT_LOADED answer.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.Garvalix.CoranRadio.Radio124443.PlaylistManager.action.LOAD",
				null, this, Radio124443_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
				"Radio124443_playlist.json");
		intent.putExtra(
				"com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Binds the playlist to the list, creating the PlaylistAdapter on first use and only swapping
	 * its playlist afterwards. It then restores the row and pixel offset that saveListPosition
	 * stored in the activity's own preferences, both 0 when none were saved. A null list view does
	 * nothing.
	 */
	void updateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_radio124443));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Start the first track when the list is first shown
			if (firstLoad && (playlist != null) && (audioService != null)) {
				// Track 0 starts if the service is idle, or if it is active with another playlist.
				// firstLoad is cleared once playlist and service are both present, even when
				// nothing starts, so this runs at most once per fresh create.
				boolean isCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isIdle()
						|| (audioService.isActive() && !isCurrent))
					playTrack(0);
				firstLoad = false;
			}
		}
	}

	/**
	 * Sets the mode on both the screen's playlist and the service's playlist, which may be
	 * different objects. It then stores the name under PLAYLIST_MODE in the shared AudioActivity
	 * preferences that getPlaylistMode reads first. A null or empty message skips the toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(mode);
		SharedPreferences preferences = getSharedPreferences(
				"com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Same pattern as setPlaylistMode, except the service takes the mode directly; playlists built
	 * or loaded in this class still start with RepeatMode.OFF, whatever is stored under
	 * REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences preferences = getSharedPreferences(
				"com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * One Toast is reused, so quick successive mode changes replace its text instead of queuing
	 * separate toasts.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Play and pause are shown opposite each other. Pause shows only when playing is true and the
	 * service holds this screen's playlist, so a service playing another playlist leaves play
	 * visible.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Whether the cache service holds a downloaded file for the URI
	boolean isTrackCached(String uri) {
		// The file at getFilePath(uri) must exist; a null service and a null or empty URI give
		// false before the file system is touched.
		return (audioCacheService != null) && (uri != null)
				&& (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Makes position the current index, hands the whole playlist to the service with auto-resume
	 * off, and sends the play action with TRACK_INDEX. The list adapter must already be set, as
	 * updateList does, because it is used without a check. If the service is not bound yet, the
	 * same intent is used for bindService; otherwise the display refreshes at once. Nothing beyond
	 * the index change happens while audioService is null.
	 */
	void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		if (((AudioItem) getListAdapter().getItem(position) != null)
				&& (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackDisplay look it up again and
			// write the new now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else
				refreshPlaybackDisplay();
		}
	}

	// Hands the playlist to the audio service and carries over the
	// service's current track and player state
	void updateServicePlaylist(Playlist newPlaylist) {
		// The track is carried over only when the service's playlist does not match the screen's
		// old playlist but is the same playlist as the new one; a different playlist returns early
		// and the service keeps its own. The service's track is found by index, then by item, then
		// by URI. For example, if index 3 held item X but the new list has X at 5, getItem(3) is
		// not X, indexOf gives 5, and 5 becomes current. An index that is not valid leaves the
		// current index unchanged.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					int currentTrack = serviceList.getCurrentIndex();
					if ((currentTrack == -1)
							|| !AudioItem.isSameItem(
									newPlaylist.getItem(currentTrack),
									audioService.getCurrentItem())) {
						AudioItem currentSong = audioService.getCurrentItem();
						if (currentSong != null) {
							currentTrack = newPlaylist.indexOf(currentSong);
							if (currentTrack == -1)
								currentTrack = newPlaylist
										.indexOfUri(currentSong.getUri());
						} else
							currentTrack = -1;
					}
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// The player state is copied whenever the service had a playlist, including when
				// it matched the old one.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	void showCurrentTime(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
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

	void showTrackTitle(String text) {
		// statusText is kept even when the view is missing, so the receivers' no_track checks and
		// onSaveInstanceState see the latest title.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Starts a rebuild from the resource arrays. A playlist with the same name, AUTOMATIC source,
	 * the current mode and repeat OFF, built here without tracks, becomes the manager's current
	 * playlist. The EXPAND intent names the four track arrays and asks the manager to save the
	 * result. The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING. If the builder returns null, a toast is shown and the list is redrawn from
	 * the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.Garvalix.CoranRadio.Radio124443.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio124443_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setName("Radio124443/radio_playlist_504414_378700_124443")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Radio124443_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio124443_track_files);
			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio124443_track_titles);
			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio124443_track_descriptions);
			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio124443_track_types);
			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
					"Radio124443_playlist.json");
			intent.putExtra(
					"com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// The mode saved by setPlaylistMode; without one, the playlist's or the service's.
		String savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity",
				MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// valueOf throws if the stored text is not a PlaylistMode name; once a value is stored,
		// the playlist's and service's own modes are no longer consulted.
		PlaylistMode mode = (savedMode == null) ? null : PlaylistMode.valueOf(savedMode);
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlaylistMode();
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first visible row and its pixel offset, which updateList passes to
	 * setSelectionFromTop. The first child's top is negative when that row is partly scrolled off.
	 * With a playlist, its player state name and current index are stored too.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View first = getListView().getChildAt(0);
		int top = (first == null) ? 0 : first.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The test the receivers and controls use to decide whether the service is playing this
	 * screen's playlist; it is false while either side is null.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a device out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephony == null)
				|| (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Uses the service's now-playing text, skipping the no_track placeholder, plus the item's URI
	 * when it shows one. Without a current service track, it formats the playlist's current item
	 * with formatTrackLabel. With neither, it names the station from ThemeHelper. For example,
	 * now-playing "T" with URI "u" shares listening_to("T") followed by " u".
	 */
	private Intent createShareIntent() {
		String text = "";
		if ((audioService != null) && audioService.hasCurrentTrack()) {
			String nowPlaying = audioService.getNowPlayingText();
			if ((nowPlaying != null) && (nowPlaying.length() > 0)
					&& !nowPlaying.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, nowPlaying);
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.showsUri()) {
				if (text.length() > 0)
					text = text + " ";
				text = text + item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			text = formatTrackLabel(playlist.getCurrentItem());
		String shareText = (text.length() == 0) ? getString(
				R.string.listening_to,
				ThemeHelper.getStationName(this, themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu, which can run after this;
	 * refreshPending then makes that method start the spinner once the item is found.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else
			refreshPending = true;
	}

	/**
	 * Also clears refreshPending, so a request made before the menu existed is dropped.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		refreshPending = false;
	}

	/**
	 * Acts only while the service plays this screen's playlist. A position of -1 is shown as 0:00.
	 * The title is rewritten only when trackTitleView is null, which playTrack and onStop arrange.
	 */
	final void refreshPlaybackDisplay() {
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null)
					showTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					showCurrentTime(TimeFormat.format(position));
				else
					showCurrentTime("0:00");
				if (audioService.isPlaying() && (timeCurrentView != null))
					timeCurrentView.postDelayed(updateRunnable, 1000L);
			} else
				showCurrentTime("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The intent carries only the file name, so the playlist is handed over through the manager's
	 * static setCurrentPlaylist before the service starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.Garvalix.CoranRadio.Radio124443.PlaylistManager.action.SAVE",
				null, this, Radio124443_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
				"Radio124443_playlist.json");
		Radio124443_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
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

	public void onClick(View view) {
		if (view != null) {
			// Handle control-panel button clicks
			int id = view.getId();
			// Play hands the playlist to the service and plays its current index, or 0 with no
			// playlist; PLAYER_TYPE carries the same value onStart binds with.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(
							"com.Garvalix.CoranRadio.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex()
									: 0);
					intent.putExtra(
							"com.Garvalix.CoranRadio.extra.PLAYER_TYPE",
							3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it plays this playlist; otherwise they
				// only move the screen's own current index and redraw the rows, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The toggle reads getPlaylistMode, so the stored preference decides which way it
				// flips.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(
							PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
				// playlist's mode, or from OFF with no playlist.
				RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(
							RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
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
	 * Menu items carry the list row as their item id and the action as their group id, as
	 * onCreateContextMenu adds them; listOffset turns the row into a playlist index. An item id of
	 * -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean isHandled = true;
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {
			case 1:
				// If context-menu "Set as Ringtone" was selected
				if (ringtoneEnabled)
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				// If context-menu "Set as Notification Sound" was selected
				if (notificationEnabled)
					setRingtoneForItem(position,
							RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				// If context-menu "Set as Alarm Sound" was selected
				if (alarmEnabled)
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				// If context-menu "Share" was selected
				if (shareEnabled) {
					// Shares the track's formatted label, or the station line when the label is
					// empty; a missing playlist or item only shows a toast.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist
								.getItem(position);
						if (track != null) {
							String statusText = formatTrackLabel(track);
							if (statusText.length() == 0)
								statusText = getString(
										R.string.listening_to,
										ThemeHelper.getStationName(this,
												themeId));
							shareIntent = new Intent(
									Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									statusText);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 6:
				// If context-menu "Track Information" was selected
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.getType().isLiveStream();
						// onPrepareDialog reads pendingTrack when dialog 3 is shown and starts the
						// matching info lookup.
						pendingTrack = track;
						showDialog(3);
					}
				}
				break;
			// Groups 14 and 15 both play the selected row.
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 13:
				// Cancel the track's download
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem track = playlist.getItem(position);
					if (track != null)
						audioCacheService.cancelDownload(track
								.getUri());
				}
				break;
			case 11:
				// Download the track and play it
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Only cacheable, non-live tracks are downloaded. With the cache service
						// bound the call is direct; otherwise a DOWNLOAD intent starts the service
						// with AUTOPLAY true.
						if ((track.isCacheable()) && !track.getType().isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(
										track.getUri(), false,
										true);
							else {
								Intent intent = new Intent(
										"com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.FROM_URI",
										track.getUri());
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				break;
			case 12:
				// Download the track without playing it
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Same as group 11, but with autoplay false.
						if ((track.isCacheable()) && !track.getType().isLiveStream()) {
							if (audioCacheService != null)
								audioCacheService.download(
										track.getUri(), false,
										false);
							else {
								Intent intent = new Intent(
										"com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.FROM_URI",
										track.getUri());
								intent.putExtra(
										"com.Garvalix.CoranRadio.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 16:
				if ((audioService != null) && (playlist != null)) {
					// Pauses only when the row is the current track of this playlist and the
					// service holds the same playlist; any other row is ignored.
					boolean isCurrent = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&&
							playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.refresh();
						audioService
								.setAutoResume(false);
						Intent intent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService
										.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					// Same check as group 16, but sends the stop action.
					boolean isCurrent = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&&
							playlist.isCurrentIndex(position);
					if (isCurrent) {
						audioService.refresh();
						audioService
								.setAutoResume(false);
						{
							Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService
											.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 18:
				// Reset the track's progress
				if ((audioService != null) && (playlist != null)) {
					// The current track is reset in the service and, when bound, in the cache. Any
					// other row is reset only in the cache, and only when the cache service is
					// bound. Rows are redrawn only when something was reset.
					boolean currentAndPlaying = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&&
							playlist.isCurrentIndex(position);
					boolean changed = false;
					if (currentAndPlaying) {
						audioService.refresh();
						audioService
								.setAutoResume(false);
						audioService.resetPosition();
						if (audioCacheService != null)
							audioCacheService
									.setProgress(
											playlist.getItemUri(position),
											0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemUri(position), 0);
						changed = true;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Delete the track from the cache
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// Without a bound cache service, deletion goes through a DELETE intent
						// that starts the service.
						if (audioCacheService != null)
							audioCacheService
									.deleteItem(track
											.getUri());
						else {
							Intent intent = new Intent(
									"com.Garvalix.CoranRadio.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.Garvalix.CoranRadio.extra.FROM_URI",
									track.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				isHandled = super.onContextItemSelected(item);
			}
		} else
			isHandled = super.onContextItemSelected(item);
		return isHandled;
	}

	/**
	 * Builds the screen: the ViewStub becomes the radio controls, play, pause and stop get this
	 * activity as listener, and the theme is applied. Saved track-info and refresh state are
	 * restored before the playlist is built or requested.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		{
			// Inflate the radio version of the control panel
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.radio_controls);
				// With NO_ID the inflated panel keeps its own layout id instead of taking the
				// stub's.
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();
				if (inflated == null)
					stub.setVisibility(View.GONE);
				else {
					{
						TextView textView = (TextView) inflated
								.findViewById(R.id.track_title);
						if (textView != null) {
							try {
								// If ColorParser throws IllegalArgumentException, the title keeps
								// its default color.
								textView.setTextColor(ColorParser.parseColor("#bebebe"));
							} catch (IllegalArgumentException e) {
								// Ignore
							}
						}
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
		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				ThemeHelper.setupActionBar(actionBar, false,
						styleHelper.resolve(this, "list"));
				ThemeHelper.applyTheme(this, actionBar, themeId);
			}
		}
		final ListView listView = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		if (savedInstanceState != null) {
			// Track-info state survives recreation so an open dialog or a pending lookup can be
			// rebuilt.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			{
				// The saved title is shown at once, before any service broadcast arrives.
				statusText = savedInstanceState.getString("StatusText");
				if (statusText != null)
					showTrackTitle(statusText);
			}
			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh start allows the one-time autoplay in updateList, so a rotation does not
		// restart track 0.
		firstLoad = (savedInstanceState == null);
		// While the manager is already loading or expanding, no new request is sent; this instance
		// waits for PlaylistManagerReceiver instead.
		if (!Radio124443_PlaylistManager
				.isLoadingOrExpanding(this)) {
			// Create the initial playlist
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Radio124443_track_types,
					R.array.Radio124443_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// While track info is shown or pending, pass a max age of 0;
				// otherwise a saved playlist up to one day old is accepted
				loadPlaylist((showingTrackInfo || pendingTrack != null) ? 0
						: (1000 * 60 * 60 * 24));
			} else {
				// A playlist that is not expandable is built directly from the four resource
				// arrays and shown at once.
				playlist = new PlaylistBuilder(this)
						.setName("Radio124443/radio_playlist_504414_378700_124443")
						.setTracks(this, R.array.Radio124443_track_files,
								R.array.Radio124443_track_titles,
								R.array.Radio124443_track_descriptions,
								R.array.Radio124443_track_types)
						.setSource(PlaylistSource.AUTOMATIC)
						.setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				updateList(listView);
			}
		} else {
			// After a restore the expandable flags come from the saved bundle; only a fresh start
			// recomputes them here.
			if (savedInstanceState == null)
				needRefreshAction = playlistIsExpandable = Playlist
						.isExpandable(this, R.array.Radio124443_track_types,
								R.array.Radio124443_track_files);
			// If the service is expanding the playlist then start the progress
			// animation
			if (Radio124443_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		// Remember the current screen rotation
		{
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			if (display != null)
				lastRotation = display.getRotation();
		}
	}

	/**
	 * Adds items whose group id picks the action in onContextItemSelected and whose item id is the
	 * raw list row, not the playlist index. The track-info item needs a non-null track, and the
	 * ringtone item also needs a phone-capable device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
				menu.add(6,
						info.position, 0,
						R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && isPhoneCapable())
				menu.add(1,
						info.position, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2,
						info.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3,
						info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4,
						info.position, 0,
						R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog shown while track info loads. Dialog 2 inflates
	 * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the scroll offset
	 * from. Dialog 0 comes from DialogFactory.
	 */
	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog = null;
		switch (which) {
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskDialogListener(
					this));
			break;
		}
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener(this))
					.setOnCancelListener(
							new DialogCancelListener2(this))
					.create();
			break;
		}
		default:
			dialog = super.onCreateDialog(which);
		}
		return dialog;
	}

	/**
	 * Share stays in the menu only when shareInMenu is set, and it is never set in this class. The
	 * refresh item is kept only when needRefreshAction is set. Keeping its reference lets
	 * showRefreshProgress swap in the spinner, and a pending request is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else
			menu.removeItem(R.id.share);
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels the info lookup and drops the service and album-art references; unbinding and
	 * receiver removal already happen in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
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
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows map to playlist indices through listOffset; a negative result is ignored.
		int trackIndex = listOffset + position;
		if (trackIndex >= 0)
			playTrack(trackIndex);
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items not handled here go on to ThemeHelper and then the superclass. The shuffle items leave
	 * isHandled false, so they reach those handlers too after setting the mode. The repeat items
	 * do the same when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			isHandled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateList restores it when the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			isHandled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			isHandled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				isHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				isHandled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
				// The service keeps the index of the track it plays in the shared playlist.
				int index = playlist.getCurrentIndex();
				// The current index becomes a list row by subtracting listOffset; an invalid index
				// shows the no_current_track toast.
				if (playlist.isValidIndex(index)) {
					getListView().setSelection(index - listOffset);
					isHandled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			isHandled = true;
			break;
		}
		return isHandled || ThemeHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position each time the screen leaves the foreground, and clears the flag
	 * set in onRetainNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		saveListPosition();
		configurationChanging = false;
	}

	@Override
	protected void onPrepareDialog(int which, Dialog dialog) {
		super.onPrepareDialog(which, dialog);
		TextView textView;
		View heading;
		View line;
		ScrollView scrollview;
		switch (which) {
		case 2: {
			// Each section (artist, album, year, shoutcast, description) shows its heading, line
			// and text only when its saved value is non-empty, and hides all three otherwise; an
			// empty title shows track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						scrollview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						// Posting the runnable defers it until after the new description text has
						// been laid out.
						if (scrollview != null)
							scrollview.post(new ScrollToSavedRunnable(this,
									scrollview));
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		}
		case 3: {
			// Dialog 3 starts one of three lookups for pendingTrack. Live streams use LiveInfoTask
			// on the URI, assets open a file descriptor under the playlist folder, and anything
			// else uses RemoteInfoTask on the URI. The task is kept in infoTask so onDestroy can
			// cancel it.
			AudioItem item = pendingTrack;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					// Radio network stream:
					pendingTrack = item;
					RadioMetadataListener callback = new RadioMetadataListener(
							this, item);
					LiveInfoTask task = new LiveInfoTask(
							callback);
					infoTask = task;
					task.execute(item.getUri());
				} else {
					pendingTrack = item;
					SimpleMetadataListener callback = new SimpleMetadataListener(
							this, item);
					if (item.isAsset()) {
						// Read the info from the app's assets
						AssetInfoTask task = new AssetInfoTask(
								callback);
						infoTask = task;
						try {
							String fileName = item.getUri();
							// A missing playlist gives no folder. A non-empty folder is
							// prefixed, so folder "audio" with URI "a.mp3" opens "audio/a.mp3".
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if ((folder != null) && !"".equals(folder))
								fileName = folder + "/" + fileName;
							AssetFileDescriptor assetFd = getAssets()
									.openFd(fileName);
							task.execute(assetFd);
						} catch (IOException e) {
							// Clearing pendingTrack keeps onSaveInstanceState from handing the
							// failed lookup to the next instance.
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;
							if (handler != null)
								handler.post(new ResetDisplayRunnable2(this, item));
						}
					} else {
						// Otherwise read the info from the item's location
						RemoteInfoTask task = new RemoteInfoTask(
								callback);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			} else if (handler != null)
				handler.post(new TrackInfoErrorRunnable(this));
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For an expandable playlist, the manager's stored status decides what happens. EXPANDED
	 * rebuilds from resources, and SAVED reloads the saved copy with a one-day max age (86,400,000
	 * ms). Any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio124443_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is only stashed here and applied in onResume.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			// The state is cleared after use so a later resume does not jump back to the same
			// scroll position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes every value onCreate restores, under the same keys. TrackInfoScrollY is written
		// only while the info dialog is showing, so otherwise onCreate reads 0.
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View trackInfo = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfo != null) {
				trackInfoScrollY = trackInfo.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with the START action unless it is bound or a bind is pending, binds
	 * the cache service, and registers the three receivers. It then refreshes the display, which
	 * does nothing while audioService is still null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent service = new Intent(
					"com.Garvalix.CoranRadio.audio.action.START", null, this,
					AudioService.class);
			service.putExtra(
					"com.Garvalix.CoranRadio.extra.PLAYER_TYPE",
					3);
			bindService(service, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service keeps the rows' download state; cacheServiceBound is cleared in onStop.
		if (!cacheServiceBound) {
			cacheServiceBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
			// TRACK_CHANGED is in the filter, but AudioServiceReceiver takes no action on it.
			filter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			{
				audioServiceReceiver = new Radio124443$AudioServiceReceiver(this);
				if (audioServiceReceiver != null)
					registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio124443$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.Garvalix.CoranRadio.Radio124443.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124443.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124443.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124443.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio124443$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		refreshPlaybackDisplay();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// cancels the cache sync task. It then unbinds whatever bind is held or pending and
		// unregisters all three receivers. Setting the receiver fields to null lets onStart
		// register fresh ones.
		super.onStop();
		if (playlistIsExpandable
				&& !Radio124443_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}
		if (serviceBound || bindRequested) {
			// unbindService also runs when only a bind was requested, since bindService was
			// already called with this connection.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		// Drop the cached view references
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
