/*
 * Shows a radio playlist as a list and drives a bound AudioService with start-service intents for
 * play, pause, stop, next and previous. The playlist is either built directly from resource arrays
 * or loaded and expanded by Radio124437_PlaylistManager. In that case the result comes back
 * through a static holder and a broadcast that Radio124437$PlaylistManagerReceiver handles.
 * onStart binds the audio and cache services and registers three receivers, and onStop undoes all
 * of this and saves the playlist. The activity's playlist object is handed to the service
 * (syncServicePlaylist, playTrack, onClick), and isPlayingPlaylist decides whether service
 * broadcasts touch the UI. Preferences keep the list scroll position, the playlist mode and the
 * repeat mode.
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

public class Radio124437 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Shared by all instances; onCreate asks it to resolve the "list" style for the action bar.
	 */
	private static ThemeResolver themeHelper = new ThemeResolver();
			
	private static boolean enabled = true;

	/**
	 * These flags gate the ringtone, notification, alarm and share context-menu entries, both when
	 * the menu is built and when an entry is handled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action item.
	 */
	private boolean shareAvailable = false;

	/**
	 * Keeps the refresh menu item; it is set when the playlist is expandable and restored from
	 * instance state.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Records a refresh spinner that was requested before the options menu existed;
	 * onCreateOptionsMenu shows it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * Added to list-view positions to get playlist indexes, and subtracted again when scrolling to
	 * a playlist index.
	 */
	private int listOffset;
	
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper, and the share and action-bar
	 * code use it.
	 */
	int themeId = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The list's scroll state from onSaveInstanceState or onRestoreInstanceState; onResume applies
	 * it once and clears it.
	 */
	private Parcelable listState;
	
	private TextView trackTitleView;
	/**
	 * Package-private so the receivers can reach it; it is looked up lazily by setTimeText.
	 */
	TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * onStop sets this to null, and the state receiver looks it up again.
	 */
	SeekBar seekBar;
	private ImageView albumArtView;

	/**
	 * The activity's own playlist object. Receivers replace it on load or expand, and the same
	 * object is handed to the service.
	 */
	Playlist playlist;

	AudioService audioService;
	/**
	 * True while the cache-service binding is held, so onStart binds it only once and onStop
	 * unbinds it only once.
	 */
	boolean serviceFlag;
	boolean isBound = false;
	/**
	 * Set as soon as bindService is called, so neither onStart nor playTrack binds twice before
	 * the connection callback sets isBound.
	 */
	private boolean bindRequested = false;

	AudioCacheService audioCacheService;
	
	ProgressTimer progressTicker;

	/**
	 * The last text given to setTrackTitle. Receivers compare it against no_track, and it is saved
	 * in instance state.
	 */
	String statusText;
	/**
	 * One toast is reused, so quick toggles replace the message instead of queuing new toasts.
	 */
	private Toast statusToast = null;

	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The item whose info the progress dialog (id 3) is loading; it is saved across recreation so
	 * the load can restart.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoLoader;
	
	private PlaylistTask playlistTask;

	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	AsyncLoadTask pendingLoader;

    Runnable progressUpdater;

	private Radio124437$AudioServiceReceiver audioServiceReceiver;
	private Radio124437$SetRingtoneReceiver ringtoneReceiver;
	private Radio124437$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * True only on a fresh create; refreshList then may start track 0 once and clears it.
	 */
	boolean needsPlaylistSync;
	boolean pendingFlag = false;
	private final Handler uiHandler = new Handler();
	
	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;

	public Radio124437()
	{
		// The ticker and the progress runnable both hold this activity, so they exist before any
		// lifecycle callback uses them.
		super();

		progressTicker = new ProgressTimer(new TimerListener(this));
		progressUpdater = new ProgressRunnable(this);
	}

	/**
	 * Builds "title (album, artist, year) url" and wraps it, when not empty, in the listening_to string.
	 * Example: title "Morning", album "A", no artist, year "Y", no URL flag gives "Morning (A,
	 * Y)".
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			nowPlaying = item.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveAlbum || haveArtist || haveYear)
				{
					nowPlaying += " (";
					if (haveAlbum)
					{
						nowPlaying += album;
						if (haveArtist)
						{
							nowPlaying += ", "+artist;
						}
						if (haveYear)
						{
							nowPlaying += ", "+year;
						}
					}
					else if (haveArtist)
					{
						nowPlaying += artist;
						if (haveYear)
						{
							nowPlaying += ", "+year;
						}
					}
					else if (haveYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.showsUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying +=  " ";
					}
					nowPlaying += item.getUri();
				}
			}
			else
			{
				// An untitled item falls back to its URI alone; showsUri is not consulted in this
				// case.
				String url = item.getUri();
				if (url != null && url.length() > 0)
				{
					nowPlaying = item.getUri();
				}
				else
				{
					nowPlaying = "";
				}
			}
		}
		// An empty result stays empty instead of being wrapped, so callers can substitute the
		// station name.
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and for
	 * TYPE_RINGTONE a phone radio. The first check that fails shows a toast. When all pass,
	 * SetRingtoneService does the work, and its result arrives through
	 * Radio124437$SetRingtoneReceiver. type must be one of the three RingtoneManager types or
	 * getTypeLabel throws.
	 */
	private void setRingtone(int position, int type)
	{
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.getType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean canDownload = true;
						if (type == RingtoneManager.TYPE_RINGTONE)
						{
							if (!hasCellularNetwork())
							{
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								canDownload = false;
							}
						}
						if (canDownload)
						{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							// The service gets the item, the playlist folder to find the file, and
							// the ringtone type.
							setRingtoneIntent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist no older than maxAge milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.action.LOAD", null, this, Radio124437_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124437_playlist.json");
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then restores the
	 * scroll position that savePosition stored. Does nothing when listView is null.
	 */
	void refreshList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124437);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int firstVisiblePosition = preferences.getInt("listIndex", 0);
				int offset = preferences.getInt("listTop", 0);
				// Example: saved listIndex 12 and listTop -30 put row 12 at the top, scrolled 30
				// px up; with nothing saved both are 0, the top of the list.
				getListView().setSelectionFromTop(firstVisiblePosition, offset);
			}

			// Runs once after a fresh start. It auto-plays track 0 when the service is idle, or
			// when it is paused on a different playlist. The adapter is set above, which playTrack
			// needs.
			if (needsPlaylistSync && playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlaylistSame = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isIdle() || (audioService.isPaused() && !isPlaylistSame)) 
				{
					playTrack(0);
				}
				needsPlaylistSync = false;
			}
		}
	}
	
	/**
	 * Writes the mode to the activity's playlist, the service's playlist and the "PLAYLIST_MODE"
	 * preference, which getPlaylistMode reads first. It toasts only when a message is given.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	/**
	 * Applies the repeat mode to the service and the activity playlist and stores it under
	 * "REPEAT_MODE". onClick's repeat cycle reads the mode back from the playlist.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. The buttons are looked up lazily because this can
	 * run before or after onCreate's lookups.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		// A service playing another playlist counts as not playing here, so the play button stays
		// available.
		playing = playing && isPlayingPlaylist();

		// update play button
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{			
				playButton.setVisibility(View.GONE);
			}
			else
			{			
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// update pause button
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// true if the given item has a cached file on disk
	boolean isCached(String url)
	{
		// False when the cache service is not bound or the url is null or empty; otherwise it
		// checks whether the file exists at the cache service's path for that url.
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Needs a list adapter to be set, because the item is read through getListAdapter(). It sets
	 * the playlist's current index and hands the playlist to the service, then starts playback by
	 * intent with TRACK_INDEX.
	 */
	void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the view makes updateNowPlaying look it up again and set the title, since
			// it sets the title only when trackTitleView is null.
			trackTitleView = null;
			// Binds on demand when the start-time binding has not been requested or has been
			// released.
			if (!isBound)
			{
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	// hands the given playlist to the audio service, keeping its current track if it plays the same list
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.checkState();
				// When the service's list does not match the activity's playlist field, the
				// service must at least hold the same playlist as newPlaylist, or the service is
				// left untouched. Then its playing index is carried over.
				if (!audioServicePlaylist.matches(playlist))
				{
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// An index of -1, or one not pointing at the playing item in the new playlist,
					// is stale. In
					// that case the item is searched for, first by identity and then by URL.
					if (trackIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Example: the service plays index 3, but item 3 of the new list is a
							// different item and the playing item now sits at 5. indexOf gives 5.
							// If neither identity nor URI finds it, the index is -1 and the new
							// list's current index is left as it was.
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the service's state so the new list's rows show the right play or pause
				// marker.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	void setTimeText(String text)
	{		
		// Looked up lazily because onStop and the receivers may call this while the field is null.
		if (timeCurrentView == null)
		{		
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		String label;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				label = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				label = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				label = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return label;
	}

	void setTrackTitle(String title)
	{
		// Stored before the view check, so the text survives even when the layout has no title
		// view.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

    /**
     * Builds an empty named playlist, stores it in the manager's static holder, and starts the
     * manager to fill it from the track resource arrays and save it as JSON. The result returns as
     * PLAYLIST_EXPANDED or ERROR. If the builder returns null, a toast is shown and the list is
     * redrawn with the current playlist.
     */
    final void expandPlaylist()
	{
    	Intent playlistIntent = new Intent("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio124437_PlaylistManager.class);
    	PlaylistBuilder builder = new PlaylistBuilder(this);
    	builder = builder.setName("Radio124437/radio_playlist_504414_378700_124437");
    	builder = builder.setSource(PlaylistSource.AUTOMATIC);
    	builder = builder.setPlaylistMode(getPlaylistMode());
    	builder = builder.setRepeatMode(RepeatMode.OFF);
    	builder = builder.setOwner(getClass().getName());
		Playlist playlist = builder.build();
    	if (playlist != null)
    	{
    		Radio124437_PlaylistManager.setCurrentPlaylist(playlist);
    		playlistIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124437_track_files);
    		playlistIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124437_track_titles);
    		playlistIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124437_track_descriptions);
    		playlistIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124437_track_types);
    		playlistIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124437_playlist.json");
    		playlistIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    		startService(playlistIntent);
    		showRefreshProgress();
    	}
    	else
    	{
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
    		refreshList(getListView());
    	}
    }

	final PlaylistMode getPlaylistMode()
	{
		// The mode saved by setPlaylistMode; without one, the playlist's or the service's.
		String savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// A saved name that is not a PlaylistMode constant makes valueOf throw. Without a saved
		// mode, the order is the activity playlist, then the service, then SEQUENTIAL.
		PlaylistMode mode = (savedMode == null) ? null : PlaylistMode.valueOf(savedMode);
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset, which refreshList reads back. It also
	 * records the playlist's player state and current index.
	 */
	private void savePosition()
	{
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = 0;
		if (v != null)
		{
			top = v.getTop();
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingPlaylist()
	{
		// False when the service is unbound or there is no playlist, so every UI update guarded by
		// this call is skipped in those cases.
		return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasCellularNetwork()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE returns
		// false.
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Picks the share text in order: the service's now-playing text (unless it is no_track) plus
	 * the item URI when shown; then the activity playlist's current item; then "listening to" the
	 * station name.
	 */
	private Intent createShareIntent()
	{
		String nowPlaying = "";
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
			{
				nowPlaying = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUri())
			{
				if (nowPlaying.length() > 0)
				{
					nowPlaying +=  " ";
				}
				nowPlaying += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			nowPlaying = formatNowPlaying(playlist.getCurrentItem());
		}
		if (nowPlaying.length() == 0)
		{
			nowPlaying = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu, so an early call only sets the flag,
	 * and the menu code calls this again.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// Cleared in every case so a later menu creation does not restart the spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this activity's playlist. A position of -1 shows
	 * "0:00".
	 */
	final void updateNowPlaying()
	{
		if (audioService != null)
		{
			if (isPlayingPlaylist())
			{
				if (audioService.hasCurrentTrack())
				{
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						setTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						if (timeCurrentView != null)
						{
							// Schedules progressUpdater on the time view one second later, only
							// while the service is playing.
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	final void savePlaylist()
	{
		Intent playlistIntent = new Intent("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.action.SAVE", null, this, Radio124437_PlaylistManager.class);
		playlistIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124437_playlist.json");
    	// The manager reads the playlist from its static holder, so the holder is set before the
    	// service starts.
    	Radio124437_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// The tracker is told before the superclass handles back, which may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands over the activity playlist and starts at its current index, or 0 without a
	 * playlist. Prev and next go to the service when it plays this list. Otherwise they only move
	 * the playlist's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent stopIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle_box)
			{
				// Shuffle toggles on the effective mode from getPlaylistMode, so any mode other
				// than SEQUENTIAL switches back to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat_box)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, starting from the
				// activity playlist's mode, or OFF when there is none.
				RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * The menu item id carries the list position and the group id carries the action, as added in
	 * onCreateContextMenu. listOffset turns the position into a playlist index. An id of -1 and
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		int position = item.getItemId();
		if (position != -1)
		{
			position += listOffset;
			switch (item.getGroupId())
			{
				case 1: // set ringtone
				{
					if (ringtoneEnabled)
					{
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case 2: // set notification sound
				{
					if (notificationEnabled)
					{
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case 3: //  set alarm sound
				{
					if (alarmEnabled)
					{
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				}
				case 4: // share
				{
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String nowPlaying = formatNowPlaying(audioItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				case 6: // show track info
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.getType().isLiveStream();
							gettingTrackInfoItem = audioItem;
							// Shows the progress dialog; onPrepareDialog(3) then starts the info
							// loader for gettingTrackInfoItem.
							showDialog(3);
						}
					}
					break;
				}
				case 11: // download and play
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Only cacheable, non-live items are downloaded, through the bound
							// cache service or, when it is unbound, by a DOWNLOAD intent with
							// AUTOPLAY true.
							if (audioItem.isCacheable())
							{
								if (!audioItem.getType().isLiveStream())
								{
									if (audioCacheService != null)
									{
										audioCacheService.download(audioItem.getUri(), false, true);
									}
									else
									{
										Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
										intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				}
				case 12: // download
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							// Same as download-and-play, but with autoplay false.
							if (audioItem.isCacheable())
							{
								if (!audioItem.getType().isLiveStream())
								{
									if (audioCacheService != null)
									{
										audioCacheService.download(audioItem.getUri(), false, false);
									}
									else
									{
										Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
										intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				}
				case 13: // cancel download
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				}
				case 14: // play
				{
					playTrack(position);
					break;
				}
				case 15: // play
				{
					playTrack(position);
					break;
				}
				case 16: // pause
				{
					if (audioService != null && playlist != null)
					{
						Playlist audioServicePlaylist = audioService.getPlaylist();
						// Pause and stop act only on the row that is the current track of the
						// playlist the service is playing.
						if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(position))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				}
				case 17: // stop
				{
					if (audioService != null && playlist != null)
					{
						Playlist audioServicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(position))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				}
				case 18: // set progress to zero
				{
					if (audioService != null && playlist != null)
					{
						boolean needRefresh = false;
						Playlist audioServicePlaylist = audioService.getPlaylist();
						// For the playing track, the service position and the cached progress are
						// both reset. For any other row, only the cached progress is reset, and
						// only when the cache service is bound.
						if (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(position))
						{
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.resetPosition();
							needRefresh = true;	
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							needRefresh = true;	
						}
						if (needRefresh)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: // delete from cache
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								// Deletes directly when the cache service is bound, or else starts
								// it with a DELETE intent for the item URI.
								audioCacheService.deleteItem(audioItem.getUri());
							}
							else
							{
								Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				}
				default:
				{
					handled = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the radio controls into the stub and wires play, pause and stop. It restores
	 * track-info and refresh state from the bundle. It then builds or requests the playlist unless
	 * the manager is already loading or expanding, in which case the result arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		{
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null)
			{
				stub.setLayoutResource(R.layout.radio_controls);
				// View.NO_ID keeps the inflated layout's own root id.
				stub.setInflatedId(View.NO_ID);
				View view = stub.inflate();
				if (view == null)
				{
					// A failed inflate hides the stub instead of leaving an empty area.
					stub.setVisibility(View.GONE);
				}
				else
				{
					TextView titleView = (TextView)view.findViewById(R.id.track_title);
					if (titleView != null)
					{
						try
						{
							// If the color cannot be parsed, the exception is swallowed and the
							// title keeps the layout's color.
							titleView.setTextColor(ColorParser.parseColor("#bebebe"));
						}
						catch (IllegalArgumentException e)
						{
						}
					}
				}
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeId(this);
		}

		boolean showTrackInfoOnResume = false;

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ThemeHelper.setupActionBar(actionBar, false, themeHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was open or loading is reopened after recreation, and the load below
			// then skips the max age.
			showTrackInfoOnResume = (gettingTrackInfoItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch syncs the playlist into the service and may auto-play track 0.
		needsPlaylistSync = (savedInstanceState == null);

		// load playlist models
		if (!Radio124437_PlaylistManager.isLoadingOrExpanding(this))
		{
			// cache this for later
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio124437_track_types, R.array.Radio124437_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Max age is a day normally, and 0 when a track-info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !showTrackInfoOnResume ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				PlaylistBuilder builder = new PlaylistBuilder(this);
		    	builder = builder.setName("Radio124437/radio_playlist_504414_378700_124437");
		    	builder = builder.setTracks(this, R.array.Radio124437_track_files, R.array.Radio124437_track_titles, R.array.Radio124437_track_descriptions, R.array.Radio124437_track_types);
		    	builder = builder.setSource(PlaylistSource.AUTOMATIC);
		    	builder = builder.setPlaylistMode(getPlaylistMode());
		    	builder = builder.setRepeatMode(RepeatMode.OFF);
		    	builder = builder.setOwner(getClass().getName());
				playlist = builder.build();

				refreshList(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// cache this for later									
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio124437_track_types, R.array.Radio124437_track_files);
			}
			// While an expansion is running, the spinner is requested now and appears once the
			// menu exists.
			if (Radio124437_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// set the output stream for the hardware volume keys:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this,  (LinearLayout)findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Item ids are the raw adapter positions; onContextItemSelected adds listOffset again. The
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuItem)
	{
		super.onCreateContextMenu(menu, view, menuItem);

		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuItem;
		int position = adapterInfo.position + listOffset;

		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.getTitle());

					menu.add(6, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
								
				if (ringtoneEnabled)
				{
					if (hasCellularNetwork())
					{
						menu.add(1, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled)
				{
					menu.add(2, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(3, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled)
				{
					menu.add(4, adapterInfo.position, 0, R.string.audio_context_menu_share);
				}		
			}
		}
	}

	/**
	 * Id 2 is the track info dialog, id 3 the indeterminate progress dialog shown while info
	 * loads, and id 0 comes from DialogFactory.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can fill and read its
				// views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new InfoOkListener(this));
				builder.setOnCancelListener(new InfoCancelListener(this));
				dialog = builder.create();
				break;
			}
			case 3:
			{
				dialog = new ProgressDialog(this);
				final ProgressDialog progressDialog = ((ProgressDialog)dialog);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new Radio124437ProgressCancelListener(this));
				break;
			}
			case 0:
			{
				dialog = DialogFactory.create(this);
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share intent is built once when the menu is created, from the track playing at that
	 * moment. The refresh item is kept only when needRefreshAction is set, and a spinner requested
	 * earlier is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareAvailable)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction)
		{			
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
    {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService service = audioService;

		// Cancels any running info load so its callback does not run for a destroyed activity.
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;

		// Drops the image drawables so they are not held after destroy.
		if (albumArtView != null)
		{
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
    }

	@Override
	protected void onListItemClick(ListView listView, View itemView, int position, long id)
	{
		// Negative indexes, which listOffset could produce, are ignored.
		int index = position + listOffset;
		if (index >= 0)
		{
			playTrack(index);
		}
		super.onListItemClick(listView, itemView, position, id);
	}

	/**
	 * Refresh saves the scroll position before expanding, so refreshList can restore it. Shuffle
	 * items leave handled false, so they are also offered to ThemeHelper and then to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				handled = true;
				if (playlist != null)
				{
					AudioService service = audioService;
					// The service keeps the index of the track it plays in the shared playlist.
					int index = playlist.getCurrentIndex();
					if (playlist.isValidIndex(index))
					{
						// Converts the playlist index back to a list position by subtracting
						// listOffset.
						getListView().setSelection(index - listOffset);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
			{
			handled = true;
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		case R.id.refresh:
		{
			handled = true;
			savePosition();
			expandPlaylist();
			break;
		}
		case R.id.share:
		{
			handled = true;
			startActivity(createShareIntent());
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		}
		case R.id.shuffle_mode_off:
		{
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		}
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		}
		if (!handled)
		{
			if (ThemeHelper.handleOptionsItem(this, item))
			{
				handled = true;	
			}
			else
			{
				handled = super.onOptionsItemSelected(item);
			}
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		// Saves the scroll position on every pause so refreshList can restore it later.
		savePosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, each field's heading, divider line and text are shown together when the field
	 * has text, and hidden together when it is empty. For dialog 3, a loader is chosen for
	 * gettingTrackInfoItem: LiveInfoTask for live streams, AssetInfoTask for assets, and
	 * RemoteInfoTask otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							// An empty title still shows a placeholder, unlike the other fields,
							// which are hidden.
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new ScrollToEndRunnable2(this, scrollView));
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				if (item.getType().isLiveStream())
				{
					gettingTrackInfoItem = item;
					Radio124437StreamInfoCallback callback = new Radio124437StreamInfoCallback(this, item);
					LiveInfoTask liveTask = new LiveInfoTask(callback);
					trackInfoLoader = liveTask;
					// The callback receives the item, so results are matched to the item they were
					// requested for.
					liveTask.execute(new String[] {item.getUri()});
				}
				else
				{
					gettingTrackInfoItem = item;
					Radio124437TrackInfoCallback callback = new Radio124437TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						trackInfoLoader = infoTask;
						try
						{
							String fileName = item.getUri();
							String subfolder = (playlist != null) ? playlist.getFolder() : null;
							// The asset path gets the playlist folder as prefix: folder "audio"
							// and file "x.mp3" give "audio/x.mp3". No playlist yet gives no folder.
							if (subfolder != null && !"".equals(subfolder))
							{
								fileName = subfolder + "/" + fileName;
							}
							AssetFileDescriptor assetFD = getAssets().openFd(fileName);
							infoTask.execute(new AssetFileDescriptor[] {assetFD});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// On an open failure, the loader and the item are cleared and the
							// error is reported through a posted runnable rather than from inside
							// onPrepareDialog.
							trackInfoLoader = null;
							gettingTrackInfoItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new IoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						trackInfoLoader = remoteTask;
						remoteTask.execute(new String[] {item.getUri()});
					}
				}
			}
			else
			{
				if (uiHandler != null)
				{
					// With no item to load, a posted runnable handles the dialog after this call
					// returns.
					uiHandler.post(new Radio124437NoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After a restart, an expandable playlist is refreshed according to the manager's last
		// status: EXPANDED runs expansion again, and SAVED loads the saved list with a one-day max
		// age.
		if (playlistExpandable)
		{
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio124437_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Kept until onResume, because the list adapter may not be filled yet at this point.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null)
		{
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			// Applied only once, so later resumes keep the user's scroll position.
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state and the track-info dialog fields under the keys onCreate reads back.
	 * The scroll offset is stored only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		ListView listView = getListView();
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Used for both the start-time binding and the binding in playTrack, so onStop can release
	 * either with one unbind.
	 */
	private ServiceConnection playerConnection = new PlaybackConnection(this);

	private ServiceConnection serviceConnection = new CacheConnection(this);

	/**
	 * Binds the audio service with the START action and player type 3 unless a binding is held or
	 * pending. It binds the cache service once and registers each receiver only when its field is
	 * null. onStop clears the fields, so each start registers them again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		ActivityTracker.onStart(this);

		ThemeHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!isBound && !bindRequested)
		{
			bindRequested = true;
			Intent playIntent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound alongside; serviceFlag is cleared when onStop unbinds it.
		if (!serviceFlag)
		{
			serviceFlag = true;
			bindService(new Intent(this, AudioCacheService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio124437$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio124437$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio124437$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, playlistIntentFilter);
			}
		}

		// in case the receiver missed an update while we were stopped:
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the playlist on stop unless the manager is already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Radio124437_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (playlistTask != null)
		{
			playlistTask.cancel(true);
			playlistTask = null;
		}

		// Unbinds when the binding is established or only requested, and resets both flags so
		// onStart binds again.
		if (isBound || bindRequested)
		{
			unbindService(playerConnection);
			isBound = false;
			bindRequested = false;
		}

		if (serviceFlag)
		{
			unbindService(serviceConnection);
			serviceFlag = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again through setTrackTitle and
		// the receivers.
		trackTitleView = null;

		seekBar = null;

		// Stops any spinner; an expansion still running is shown again by onCreate or when
		// onRestart runs expandPlaylist again.
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}

}
