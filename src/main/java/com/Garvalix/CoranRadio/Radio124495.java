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

/**
 * Shows one station's fixed track list and drives playback through a bound AudioService. onCreate
 * either builds the playlist straight from four array resources or, when it is expandable, asks
 * Radio124495_PlaylistManager to load a saved copy; that service's broadcasts, like the audio and
 * ringtone services', return through receivers registered in onStart and dropped in onStop.
 * Commands reach the player as intents started against the service's own class, after the shared
 * playlist object is handed over with setPlaylist and refresh. List position, shuffle and repeat
 * modes persist in shared preferences, and track-info state survives recreation in the saved
 * instance bundle.
 */
public class Radio124495 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean trackInfoEnabled = true;
	private static ThemeResolver themeManager = new ThemeResolver();
	private ImageView albumArtView;
	AudioCacheService audioCacheService;
	/**
	 * Set when a bind to the player is issued so onStart does not bind again before the connection
	 * reports; onStop clears it with bound.
	 */
	private boolean bindRequested = false;
	/**
	 * Checked by onStart and playTrack before binding; cleared in onStop.
	 */
	boolean bound = false;
	boolean cacheBound;
	/**
	 * Last text passed to setTrackTitle, kept across recreation and compared with the no-track
	 * string by the receivers.
	 */
	String statusText;
	AsyncLoadTask pendingTask;
	AudioItem trackInfoItem;
	AudioService audioService;
	/**
	 * True only when created without saved state; the first refreshListAdapter call that finds a
	 * playlist and a service may start track 0 and then clears it.
	 */
	boolean initialLoad;
	boolean showingTrackInfo;
	private CacheRefreshTask124495 fileLoadTask;
	Playlist playlist;
	SeekBar seekBar;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoTitle;
	String trackInfoYear;
	int trackInfoScrollY;
	/**
	 * Running track-info lookup, cancelled in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	TextView timeCurrentView;
	private View trackInfoView;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One toast reused for all status messages so quick taps replace its text rather than queueing
	 * new toasts.
	 */
	private Toast statusToast = null;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private Radio124495$AudioServiceReceiver audioServiceReceiver;
	private Radio124495$SetRingtoneReceiver setRingtoneReceiver;
	private Radio124495$PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	boolean isCacheResetAllowed = false;
	private boolean retainingConfig;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress is requested before the menu item exists; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Added to a list position to give the playlist index in clicks, context menus and when going
	 * to the current track.
	 */
	private int playlistOffset;
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	private final Handler uiHandler = new Handler();
	/**
	 * -1 means no theme resolved yet; onCreate resolves it once per instance.
	 */
	int themeId = -1;
	private ServiceConnection playerConnection = new AltPlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new AltCacheServiceConnection(this);
	/**
	 * Started while paused and stopped for the other handled player states by the audio receiver.
	 */
	ProgressTimer progressTimer = new ProgressTimer(new AltBlinkRunnable(this));
	/**
	 * Posted to run one second later by updateNowPlaying while the service is playing.
	 */
	Runnable positionRunnable = new PlaybackProgressUpdater124495(this);

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
	 * then for ringtones a phone; the first failing check shows its toast and stops. On success
	 * SetRingtoneService gets the item, the playlist folder and the type, and its result comes
	 * back through the ringtone receiver.
	 */
	private void setRingtoneFromTrack(int selectedTrackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null; 
				if (playlist.isValidIndex(selectedTrackIndex))
			    selectedItem = playlist.getItem(selectedTrackIndex);
				if (selectedItem != null)
				{
					if (selectedItem.getType().isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneIdle() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds;
	 * the outcome is handled by the playlist manager receiver.
	 */
	private void loadPlaylist(long maxAge)
	{
    Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.action.LOAD", null, this, Radio124495_PlaylistManager.class);
    intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124495_playlist.json");
    intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
	}
	/**
	 * Builds the plain-text share message from, in order of preference, the service's current
	 * track, the playlist's current item, then the station name. For a service track titled T
	 * whose item shows its URI U, the text is the listening_to string formatted with T, a space,
	 * then U; a title equal to the no-track string is skipped, leaving just U.
	 */
	private Intent createShareIntent()
	{
		String text = "";

		if (audioService != null && audioService.hasCurrentTrack())
		{
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			{
				text = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUri())
			{
				if (text.length() > 0) text+= " ";
				text += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			text = describeTrack(playlist.getCurrentItem());
		}

		// describeTrack returns an empty string for a track with neither title nor URI, which also
		// falls back to the station name here.
		if (text.length() == 0)
		{
			text = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
		intent.setType("text/plain"); 
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text); 
		return intent;
	}
	/**
	 * Describe the given track.
	 */
	private String describeTrack(AudioItem track)
	{
		String text = "";

		if (track != null)
		{
			text = track.getTitle();
			if (text != null && text.length() > 0)
			{
				String album = track.getAlbum();
				String artist = track.getArtist();
				String year = track.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present parts join with commas in album, artist, year order inside parentheses:
				// title T with artist A and year Y but no album gives "T (A, Y)".
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist) text += ", " + artist;
						if (hasYear) text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear) text += ", " + year;
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				if (track.showsUri())
				{
					if (text.length() > 0) text += " ";
					text += track.getUri();
				}
			}
			else
			{
				// Without a title the URI stands alone; a null or empty URI leaves an empty
				// string.
				text = track.getUri();
				if (text != null && text.length() > 0)
					text = track.getUri();
				else 
					text = "";
			}
		}

		// An empty description stays empty rather than being wrapped, so callers can fall back to
		// the station name.
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}
	/**
	 * The adapter is created once and afterwards only given the new playlist; the scroll position
	 * stored by saveListPosition is then restored.
	 */
	void refreshListAdapter(ListView listView)
	{
  	if (listView != null)
  	{
  		if (getListAdapter() == null)
  		{
  			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124495));
  		}
  		else
  		{
  			PlaylistAdapter adapter = ((PlaylistAdapter) getListAdapter());
  			if (adapter != null)
  				adapter.setPlaylist(playlist);
  		}
  		
  		SharedPreferences prefs = getPreferences(0);
  		if (prefs != null)
  		{
  			// Defaults of 0 put the first row at the top.
  			int listIndex = prefs.getInt("listIndex", 0);
  			int listTop = prefs.getInt("listTop", 0);
  			getListView().setSelectionFromTop(listIndex, listTop);
  		}

  		// Only the first call after a fresh start that finds both a playlist and the service can
  		// auto-play: track 0 starts when the service is idle, or paused on another playlist, and
  		// initialLoad is cleared whether or not it played.
  		if (initialLoad && playlist != null && audioService != null)
      {
  	  	boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

  	  	if (audioService.isIdle() || (audioService.isPaused() && !isCurrentPlaylist))
      	{
     	  	this.playTrack(0);
      	}
      	
      	initialLoad = false;
      }
  	}
	}
	/**
	 * Applies the order to both the activity's playlist and the service's, which may be different
	 * objects, and stores its name under PLAYLIST_MODE where getPlaylistOrder reads it back; a
	 * null or empty message shows no toast.
	 */
	private void setPlaylistOrder(PlaylistMode playlistOrder, String message)
	{
		if (playlist != null) playlist.setPlaylistMode(playlistOrder);
		Playlist currentPlaylist = null;
		if (audioService != null)
		{
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) currentPlaylist.setPlaylistMode(playlistOrder);
		
		SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistOrder.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) this.showStatusToast(message);
	}
	/**
	 * Same pattern for repeat mode, stored under REPEAT_MODE in the same preferences file.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.setRepeatMode(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) this.showStatusToast(message);
	}
	private void showStatusToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created lazily with empty text; later calls only swap the text and show it again.
			if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
	/**
	 * Pause is shown and play hidden only when playing is true and this activity's playlist is the
	 * service's; any other combination shows play. The buttons are looked up lazily because their
	 * fields start null.
	 */
	void updateControlButtons(boolean playing)
	{
  	boolean isCurrentPlaylist = playing && this.isCurrentPlaylist();

  	if (playButton == null)
  		playButton = (ImageButton) findViewById(R.id.play);
  	if (playButton != null)
  		if (isCurrentPlaylist) 
  			playButton.setVisibility(View.GONE);
  		else 
  			playButton.setVisibility(View.VISIBLE);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			if (isCurrentPlaylist) 
				pauseButton.setVisibility(View.VISIBLE);
			else 
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * True when the audio cache service holds a file for the given URI.
	 */
	boolean isCachedLocally(String fromUri)
	{
		// A missing cache service or a null or empty URI counts as not cached.
		return audioCacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(audioCacheService.getFilePath(fromUri)).exists();
	}
		
	/**
	 * Marks the index current in the playlist, then hands that same playlist to the service and
	 * starts it with the play action and TRACK_INDEX. The list adapter must already be set; a null
	 * item or an unbound service leaves only the index change.
	 */
	void playTrack(int selectedTrackIndex)
	{
  	if (playlist != null) playlist.setCurrentIndex(selectedTrackIndex);

  	AudioItem item = (AudioItem) getListAdapter().getItem(selectedTrackIndex);
		if (item != null && audioService != null)
		{
      audioService.setPlaylist(playlist);
  		audioService.refresh();
  		audioService.setAutoResume(false);
  		
  		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
  		intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", selectedTrackIndex);
  		this.startService(intent);
  		// Clearing the title view makes the next updateNowPlaying look it up again and copy the
  		// service's now-playing text, which it does only when this field is null.
  		trackTitleView = null;
  		
  		// When not bound yet, the same play intent is used to bind; bindRequested stops onStart
  		// from binding a second time.
  		if (!this.bound)
  		{
  			this.bindRequested = true;
  			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
  		}
  		else
  		{
  			this.updateNowPlaying();
  		}
		}
	}

	/**
	 * Keep the device's telephony capability in mind: only a device without a phone returns false.
	 */
	private boolean isPhoneIdle()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	void setTimeText(String text)
	{
  	if (timeCurrentView == null)
  		timeCurrentView = (TextView) this.findViewById(R.id.time_current);
  	if (timeCurrentView != null)
  	{
  		timeCurrentView.setText(text);
  	}
	}
	/**
	 * Maps a RingtoneManager sound type to its display name for messages; any other type throws
	 * IllegalArgumentException, so callers pass only the three sound types.
	 */
	private String getSoundTypeName(int type)
	{
		String s = "";
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}
	void setTrackTitle(String text)
	{
  	// Recorded even when the title view cannot be found, so the text still survives recreation.
  	this.statusText = text;
  	if (trackTitleView == null)
  		trackTitleView = (TextView) this.findViewById(R.id.track_title);
  	if (trackTitleView != null)
  	{
  		trackTitleView.setText(text);
  	}
	}
	/**
	 * Expand the playlist.
	 */
	final void expandPlaylist()
	{
  	// The new playlist holds no tracks yet: it becomes the manager's current playlist, and the
  	// intent names the four track arrays and the JSON file to fill and save it from; the receiver
  	// hides the progress on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
  	Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio124495_PlaylistManager.class);

  	Playlist playlist = new PlaylistBuilder(this)
  	.setName("Radio124495/radio_playlist_504414_378700_124495")
  	.setSource(PlaylistSource.AUTOMATIC)
  	.setPlaylistMode(getPlaylistOrder())
  	.setRepeatMode(RepeatMode.OFF)
  	.setOwner(Radio124495.this.getClass().getName())
  	.build();

  	// A failed build keeps the current playlist and just redraws the list.
  	if (playlist != null)
  	{
  		Radio124495_PlaylistManager.setCurrentPlaylist(playlist);
  	   	intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124495_track_files);
  	   	intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124495_track_titles);
  	   	intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Radio124495_track_descriptions);
  	   	intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124495_track_types);
      	intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124495_playlist.json");
    		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

  		this.startService(intent);
  		this.showRefreshProgress();
  	}
  	else
  	{
  		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
  		refreshListAdapter(this.getListView());
  	}
	}
	/**
	 * Get the desired order to use for this playlist. 
	 */
	final PlaylistMode getPlaylistOrder()
	{
		// The order saved by setPlaylistOrder; without one, the playlist's or the service's.
		String savedOrder = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException if the saved name matches no PlaylistMode
		// constant.
		PlaylistMode playlistOrder = (savedOrder == null) ? null : PlaylistMode.valueOf(savedOrder);
		if (playlistOrder == null)
		{
			if (this.playlist != null)
			{
				playlistOrder = this.playlist.getPlaylistMode();
			}
			else if (this.audioService != null)
			{
				playlistOrder = this.audioService.getPlaylistMode();
			}
			else
			{
				playlistOrder = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistOrder;
	}

	/**
	 * Saves the first visible row and its top offset in pixels, which refreshListAdapter passes to
	 * setSelectionFromTop: row 5 sitting 20 pixels above the list's top stores 5 and -20. The
	 * playlist's player state and current index are stored alongside.
	 */
	private void saveListPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int listTop = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isCurrentPlaylist()
	{
		// Playlists are compared with isSamePlaylist, not by reference; false while the service is
		// unbound or either playlist is null.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Hand the given playlist to the audio service, keeping the track it is playing.
	 */
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// An unbound service or a null playlist makes this a no-op.
		if (audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null)
			{
				Playlist.checkState();
				if (!currentPlaylist.matches(playlist))
				{
					// When the service holds a different playlist it is left alone and nothing is
					// handed over.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) return;
					int index = currentPlaylist.getCurrentIndex();
					// The current index is kept only while it points at the service's current
					// item in newPlaylist. Otherwise the item is looked up by identity, then by URI. -1
					// leaves newPlaylist's own index.
					if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Example: the service plays item X at index 3, but X sits at index 5
							// in newPlaylist; index 3 no longer matches, so indexOf finds 5 and
							// that becomes current.
							index = newPlaylist.indexOf(item);
							if (index == -1) index = newPlaylist.indexOfUri(item.getUri());
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's player state whenever the service
				// already had a playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no playlist yet, which then gets newPlaylist as it
			// is.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * With no refresh menu item yet, the request is remembered and onCreateOptionsMenu shows the
	 * spinner once the item exists.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	final void updateNowPlaying()
	{
		// Runs only while this activity's playlist is the service's; a position of -1 shows 0:00.
		if (audioService != null && isCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				// The title is copied only when the view field is null, as after playTrack or
				// onStop.
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormat.format(position));
				else
					setTimeText("0:00");
				// While playing, positionRunnable is posted to the time view to run a second
				// later.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(positionRunnable, 1000L);
			}
			else
			{
				setTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

  final void savePlaylist()
  {
    Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.action.SAVE", null, this, Radio124495_PlaylistManager.class);
    intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124495_playlist.json");
    
    // The playlist is passed through the manager's static current playlist, so it is set before
    // the SAVE intent starts.
    Radio124495_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  /**
   * Each button sends its command as an intent for the service's own action; prev and next move
   * only the local selection when another playlist is playing.
   */
  @Override
  public void onClick(View v)
  {
  	if (v != null)
  	{
  		int id = v.getId();
  		
  		if (id == R.id.play)
  		{
  			if (audioService != null)
  			{
  				audioService.setPlaylist(playlist);
  				audioService.refresh();
  				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
  				// A null playlist plays index 0.
  				intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
  				intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
  				startService(intent);
  			}
  		}
  		else if (id == R.id.pause)
  		{
  			if (audioService != null)
  			{
  				Intent intent = new Intent(audioService.getPauseAction(), null, Radio124495.this, audioService.getClass());
  				startService(intent);
  			}
  		}
  		else if (id == R.id.stop)
  		{
  			if (audioService != null)
  			{
  				Intent intent = new Intent(audioService.getStopAction(), null, Radio124495.this, audioService.getClass());
  				startService(intent);
  			}
  		}
  		else if (id == R.id.prev)
  		{
  			if (isCurrentPlaylist())
  			{
  				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
  			}
  			else if (playlist != null)
  			{
  				playlist.moveToPrevious();
  				BaseAdapter adapter = (BaseAdapter) getListAdapter();
  				if (adapter != null) adapter.notifyDataSetChanged();
  			}
  			else
  			{
  				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  			}
  		}
  		else if (id == R.id.next)
  		{
  			if (isCurrentPlaylist())
  			{
  				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
  			}
  			else if (playlist != null)
  			{
  				playlist.moveToNext(AdvanceReason.MANUAL);
  				BaseAdapter adapter = (BaseAdapter) getListAdapter();
  				if (adapter != null) adapter.notifyDataSetChanged();
  			}
  			else
  			{
  				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
  			}
  		}
  		else if (id == R.id.indicator_shuffle_box)
  		{
  			// Toggles between the two orders, showing the matching message.
  			if (getPlaylistOrder() == PlaylistMode.SEQUENTIAL)
  				setPlaylistOrder(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
  			else
  				setPlaylistOrder(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
  		}
  		else if (id == R.id.indicator_repeat_box)
  		{
  			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
  			// counts as OFF, so the next one is ONE_TRACK.
  			RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
  			switch (repeatMode)
  			{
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
  
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
  	boolean handled = false;

    // Entries carry the list position as item id and the action as group id, as added in
    // onCreateContextMenu; INVALID_POSITION is -1.
    int selectedTrackIndex = item.getItemId();
    if (selectedTrackIndex != AdapterView.INVALID_POSITION)
    {
      // The offset turns the list position into a playlist index.
      selectedTrackIndex += playlistOffset;
      int id = item.getGroupId();
      
    	switch(id)
    	{
    	case 1: 
    		// Disabled sound types still count as handled, so the superclass does not see these
    		// groups.
    		if (ringtoneEnabled) this.setRingtoneFromTrack(selectedTrackIndex, RingtoneManager.TYPE_RINGTONE);
    		handled = true;
    		break;
    	case 2: 
    		if (notificationEnabled) this.setRingtoneFromTrack(selectedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
    		handled = true;
    		break;
    	case 3:
      	if (alarmEnabled) this.setRingtoneFromTrack(selectedTrackIndex, RingtoneManager.TYPE_ALARM);
      	handled = true;
    		break;
    	case 4:
      	// The selected track's description is shared, or the station name when the track yields
      	// none.
      	if (shareEnabled) 
      	{
      		String text = "";
      		Intent intent = null;
      		
      		if (this.playlist != null)
      		{
      			AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
      			if (selectedItem != null)
      			{
      				text = describeTrack(selectedItem);
      				if (text.length() == 0)
      				{
      					text = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
      				}
      				intent = new Intent(android.content.Intent.ACTION_SEND); 
      				intent.setType("text/plain"); 
      				intent.putExtra(android.content.Intent.EXTRA_TEXT, text); 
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

      		if (intent != null) startActivity(intent);
      	}
      	handled = true;
      	break;
    	case 6:
      	if (playlist != null)
      	{
      		AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
      		if (selectedItem != null)
      		{
      			selectedItem.getType().isLiveStream();
      			trackInfoItem = selectedItem;
      			// Showing dialog 3 makes onPrepareDialog start the info lookup for trackInfoItem.
      			this.showDialog(3);
      		}
      	}
      	handled = true;
      	break;
    	case 11:
      	if (playlist != null)
      	{
      		AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
      		if (selectedItem != null)
      		{
      			// Groups 11 and 12 download only cacheable, non-live items and differ just in the
      			// autoplay flag; without a bound cache service the request goes as a DOWNLOAD
      			// intent, so it still reaches the service.
      			if (selectedItem.isCacheable())
      			{
      				if (!selectedItem.getType().isLiveStream())
      				{
      					if (audioCacheService != null)
      					{
      						audioCacheService.download(selectedItem.getUri(), false, true);
      					}
      					else
      					{
      						Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
      						intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", selectedItem.getUri());
      						intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
      						this.startService(intent);
      					}
      				}
      			}
      		}
      	}
      	handled = true;
      	break;
    	case 12:
      	if (playlist != null)
      	{
      		AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
      		if (selectedItem != null)
      		{
      			if (selectedItem.isCacheable())
      			{
      				if (!selectedItem.getType().isLiveStream())
      				{
      					if (audioCacheService != null)
      					{
      						audioCacheService.download(selectedItem.getUri(), false, false);
      					}
      					else
      					{
      						Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
      						intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", selectedItem.getUri());
      						intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
      						this.startService(intent);
      					}
      				}
      			}
      		}
      	}
      	handled = true;
      	break;
    	case 13:
      	// Cancelling needs the bound cache service; otherwise nothing happens.
      	if (playlist != null && audioCacheService != null)
      	{
      		AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
      		if (selectedItem != null)
      		{
      			audioCacheService.cancelDownload(selectedItem.getUri());
      		}
      	}
      	handled = true;
    		break;
    	case 14:
    		playTrack(selectedTrackIndex);
      	handled = true;
        break;
    	case 15:
    		playTrack(selectedTrackIndex);
      	handled = true;
        break;
    	case 16:
    		// Pause and stop apply only when the selected track is the one the service is playing
    		// from this playlist; auto-resume is turned off first.
    		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex))
      	{
      	  audioService.refresh();
      	  audioService.setAutoResume(false);
    			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    			this.startService(intent);
     		}
      	handled = true;
      	break;
    	case 17:
    		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex))
      	{
      	  audioService.refresh();
      	  audioService.setAutoResume(false);
    			Intent intent = new Intent(audioService.getStopAction(), null, Radio124495.this, audioService.getClass());
    			this.startService(intent);
     		}
      	handled = true;
        break;
    	case 18:
      	if (audioService != null && playlist != null)
      	{
      		boolean stateChanged = false;
      		// For the playing track both the service position and the cached progress go back to
      		// 0; for any other track only the cached progress does, and only with a bound cache
      		// service. The list redraws only when something changed.
      		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrackIndex))
      		{
      			audioService.refresh();
      			audioService.setAutoResume(false);
      			audioService.resetPosition();
      			stateChanged = true;
      			
      		  if (audioCacheService != null)
      		  	audioCacheService.setProgress(playlist.getItemUri(selectedTrackIndex), 0);
      		}
      		else if (audioCacheService != null)
      		{
      			audioCacheService.setProgress(playlist.getItemUri(selectedTrackIndex), 0);
      			stateChanged = true;
      		}
      		if (stateChanged)
      		{
      			BaseAdapter adapter = (BaseAdapter) getListAdapter();
      			if (adapter != null) adapter.notifyDataSetChanged();
      		}
      	}
      	handled = true;
    		break;
    	case 19: 
      	if (playlist != null)
      	{
      		AudioItem selectedItem = playlist.getItem(selectedTrackIndex);
      		if (selectedItem != null)
      		{
      			// Deletion goes directly to a bound cache service, or through a DELETE intent
      			// otherwise.
      			if (audioCacheService != null)
      			{
      				audioCacheService.deleteItem(selectedItem.getUri());
      			}
      			else
      			{
      				Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
      				intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", selectedItem.getUri());
      				this.startService(intent);
      			}
      		}
      	}
      	handled = true;
      	break;
      }
    }
    
    // Unhandled items, including an invalid position, go to the superclass.
    if (!handled) handled = super.onContextItemSelected(item);
    
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);
    
		// The controls layout is inflated into the stub; a null result hides the stub.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null)
		{
			musicStub.setLayoutResource(R.layout.radio_controls);
			musicStub.setInflatedId(View.NO_ID);
			View inflated = musicStub.inflate();
			if (inflated == null)
			{
				musicStub.setVisibility(View.GONE);
			}
			else
			{
	  		TextView textView = (TextView) inflated.findViewById(R.id.track_title);
	  		if (textView != null)
	  		{
	  			try
	  			{
	  				// A color the parser rejects leaves the default text color.
	  				textView.setTextColor(ColorParser.parseColor("#bebebe"));
	  			}
	  			catch (IllegalArgumentException e)
	  			{
	  			}
	  		}
			}
		}
			
		// The play, pause and stop buttons all route to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		if (themeId == -1) this.themeId = ThemeHelper.getThemeId(this);
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null)
		{
			ThemeHelper.setupActionBar(actionBar, false, themeManager.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

    ListView listView = getListView();
    registerForContextMenu(listView);
    
    // Keys mirror those written in onSaveInstanceState; a restored title is shown at once.
    if (savedInstanceState != null)
    {
    	this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    	this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
    	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    	this.statusText = savedInstanceState.getString("StatusText");
    	if (this.statusText != null) this.setTrackTitle(this.statusText);
    	this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    	this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    this.initialLoad = (savedInstanceState == null);
    
    boolean isLoadingOrExpanding = Radio124495_PlaylistManager.isLoadingOrExpanding(this);
    // When the manager is idle, an expandable playlist is loaded from its saved JSON copy,
    // accepted up to one day old (3600 * 24 * 1000 = 86,400,000 ms); otherwise the playlist is
    // built straight from the array resources and shown.
    if (!isLoadingOrExpanding)
    {
    	this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124495_track_types, R.array.Radio124495_track_files);
    	if (playlistExpandable) 
    	{
    		this.needRefreshAction = true;
    		long maxAge = 3600 * 24 * 1000;
    		// Restored track-info state passes a max age of 0 instead.
    		if (showingTrackInfo || trackInfoItem != null) maxAge = 0;
    		this.loadPlaylist(maxAge);
    	}
    	else 
    	{
        playlist = new PlaylistBuilder(this)
        	.setName("Radio124495/radio_playlist_504414_378700_124495")
    	  	.setTracks(this, R.array.Radio124495_track_files, R.array.Radio124495_track_titles, R.array.Radio124495_track_descriptions, R.array.Radio124495_track_types)
        	.setSource(PlaylistSource.AUTOMATIC)
        	.setPlaylistMode(getPlaylistOrder())
        	.setRepeatMode(RepeatMode.OFF)
    			.setOwner(Radio124495.this.getClass().getName())
        	.build();

        refreshListAdapter(listView);
    	}
    }
    else
    {
    	// While the manager is busy the playlist arrives later by broadcast; a fresh start only
    	// recomputes whether it is expandable, and an ongoing expansion shows the progress.
    	if (savedInstanceState == null)
    	{
    		this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124495_track_types, R.array.Radio124495_track_files);
    		this.needRefreshAction = this.playlistExpandable;
    	}
    	if (Radio124495_PlaylistManager.isExpanding(this)) 
    		this.showRefreshProgress();
    }
    
    // Volume keys adjust the music stream while this activity is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
  	
    ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

    ActivityHelper.init(this);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    	displayRotation = display.getRotation();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);

    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int selectedTrackIndex = info.position;
    // The menu keeps the raw list position as item id, because onContextItemSelected adds the
    // offset itself.
    selectedTrackIndex += this.playlistOffset;

    if (playlist != null && playlist.isValidIndex(selectedTrackIndex))
    {
    	AudioItem item = playlist.getItem(selectedTrackIndex);
    	if (item != null)
    	{
        menu.setHeaderTitle(item.getTitle());
        // Track info is offered whenever the item exists; the sound and share entries depend on
        // their enabled flags, and the ringtone entry also on the device having a phone.
        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
    	}
    	else
    	{
        menu.setHeaderTitle(R.string.audio_context_menu_title);
    	}
    	
    	if (this.ringtoneEnabled && this.isPhoneIdle()) menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
      if (this.notificationEnabled) menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
      if (this.alarmEnabled) menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.shareEnabled) menu.add(4, info.position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    
  	switch (id)
  	{
    case 0:
    	dialog = DialogFactory.create(this);
    	break;
    case 2:
	    // The view is kept in trackInfoView so onPrepareDialog can fill it each time the dialog
	    // shows.
	    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
      .setTitle(R.string.track_info_dialog_title)
      .setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogClickListener124495(this))
      .setOnCancelListener(new DialogCancelListener124495(this)).create();
      break;
    case 3:
			// Indeterminate progress shown while the info task runs.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TaskCancelListener124495(this));
			break;
		default:
      dialog = super.onCreateDialog(id);
    	break;
  	}

  	return dialog;
  }

  @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
    MenuInflater menuInflater = getSupportMenuInflater();

    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    
    // The share provider gets an intent built now, from whatever is playing when the menu is
    // created.
    if (this.shareMenuEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
        if (shareActionProvider != null)
        {
        	shareActionProvider.setShareHistoryFileName("share_history.xml");
          shareActionProvider.setShareIntent(createShareIntent());
        }
      }
    }
    else
    {
    	menu.removeItem(R.id.share);
    }
    
    menuInflater.inflate(R.menu.default_options_menu, menu);
    
    // The refresh item is kept only when needRefreshAction is set; a progress request made before
    // the menu existed is applied now.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) showRefreshProgress();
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
    // Cancels any running info task and drops service and item references; album art drawables are
    // cleared too.
    if (trackInfoTask != null) 
    {
    	trackInfoTask.cancel(true);
    	trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    if (albumArtView != null)
    {
    	albumArtView.setImageDrawable(null);
    	albumArtView.setBackgroundDrawable(null);
    	albumArtView = null;
    }
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
    int selectedTrackIndex = playlistOffset + position;
    
    // Negative indices are ignored.
    if (selectedTrackIndex >= 0) this.playTrack(selectedTrackIndex);

    super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	  boolean handled = false;
		
    switch (item.getItemId()) 
    {
  	case R.id.stop:
  		if (audioService != null)
  		{
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
  		}
      handled = true;
      break;
  	case R.id.refresh:
  		this.saveListPosition();
  		expandPlaylist();
  		handled = true;
	    break;
  	case R.id.share:
  		startActivity(createShareIntent());
  		handled = true;
	    break;
    // The shuffle items leave handled false, so they are also offered to ThemeHelper and the
    // superclass.
    case R.id.shuffle_mode_on:
      setPlaylistOrder(PlaylistMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
      break;
    case R.id.repeat_mode_off:
    	// Repeat items are handled only with a playlist; with none they also fall through.
    	if (playlist != null)
    	{
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
    	}
      break;
    case R.id.repeat_mode_single:
    	if (playlist != null)
    	{
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
    	}
      break;
    case R.id.repeat_mode_all:
    	if (playlist != null) 
    	{
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
    	}
      break;
    case R.id.goto_current_track:
    	if (playlist != null) 
    	{
    		AudioService service = audioService;
    		// The service keeps the index of the track it plays in the shared playlist.
    		int index = playlist.getCurrentIndex();
    		// A valid index scrolls the list to it, shifted by the offset; otherwise the
    		// no-current-track toast shows.
    		if (playlist.isValidIndex(index))
    		{
    			getListView().setSelection(index - playlistOffset);
    			handled = true;
    			break;
    		}
    	}
    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    	handled = true;
    	break;
  	}
    
    if (!handled) handled = ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    
    return handled;
	}

	@Override
	protected void onPause()
	{
    ActivityTracker.onPause(this);
    super.onPause();
  	// The list position is saved every time the activity leaves the foreground.
  	this.saveListPosition();
  	this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
    super.onPrepareDialog(id, dialog);

    switch (id)
    {
    case 2:
      // Each optional field's heading, divider line and text are shown or hidden together; an
      // empty or null value hides all three.
      if (this.showingTrackInfo && this.trackInfoView != null)
      {
      	TextView titleText;
      	
      	titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
      	if (titleText != null) 
      	{
      		// A missing title shows the track-has-no-title string rather than hiding the row.
      		if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
      			titleText.setText(this.getString(R.string.track_has_no_title));
      		else
      			titleText.setText(trackInfoTitle);
      	}

      	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      	View artistLine = trackInfoView.findViewById(R.id.artist_line);
      	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
      	if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
      	{
        	if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistText != null) artistText.setVisibility(View.GONE);
      	}
      	else
      	{
        	if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        	if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
        	if (artistText != null) 
        	{
        		artistText.setText(trackInfoArtist);
        		artistText.setVisibility(View.VISIBLE);
        	}
      	}
      	
      	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      	View albumLine = trackInfoView.findViewById(R.id.album_line);
      	TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
      	if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
      	{
        	if (albumHeading != null) albumHeading.setVisibility(View.GONE);
        	if (albumLine != null) albumLine.setVisibility(View.GONE);
        	if (albumText != null) albumText.setVisibility(View.GONE);
      	}
      	else
      	{
        	if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
        	if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
        	if (albumText != null) 
        	{
        		albumText.setText(trackInfoAlbum);
        		albumText.setVisibility(View.VISIBLE);
        	}
      	}
      	
      	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      	View yearLine = trackInfoView.findViewById(R.id.year_line);
      	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
      	if (trackInfoYear == null || trackInfoYear.length() <= 0)
      	{
        	if (yearHeading != null) yearHeading.setVisibility(View.GONE);
        	if (yearLine != null) yearLine.setVisibility(View.GONE);
        	if (yearText != null) yearText.setVisibility(View.GONE);
      	}
      	else
      	{
      		if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
      		if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
      		if (yearText != null) 
      		{
      			yearText.setText(trackInfoYear);
      			yearText.setVisibility(View.VISIBLE);
      		}
      	}
      	
      	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      	TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      	if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
      	{
      		if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
      		if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
      		if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
      	}
      	else
      	{
      		if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
      		if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
      		if (shoutcastText != null) 
      		{
      			shoutcastText.setText(trackInfoShoutcast);
      			shoutcastText.setVisibility(View.VISIBLE);
      		}
      	}
      	
      	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      	TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	      if (trackInfoDescription == null || trackInfoDescription.length() <= 0) 
	      {
	      	if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
	      	if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
	      	if (descriptionText != null) descriptionText.setVisibility(View.GONE);
	      }
	      else 
	      {
	      	if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
	      	if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
	      	if (descriptionText != null) 
	      	{
	      		descriptionText.setText(trackInfoDescription);
	      		descriptionText.setVisibility(View.VISIBLE);
	      		
	      		ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
	      		// Posted so the scroll runs after the description has been laid out.
	      		if (scrollView != null) scrollView.post(new ScrollToEndRunnable124495(Radio124495.this, scrollView));
	      	}
	      }
      }
      break;
    // Dialog 3 is prepared each time it is shown, so each showing starts a new lookup: live
    // streams through LiveInfoTask, assets through AssetInfoTask, anything else through
    // RemoteInfoTask.
    case 3:
      AudioItem item = this.trackInfoItem;
      if (item != null)
      {
      	if (item.getType().isLiveStream())
      	{
      		this.trackInfoItem = item;
      		AltMetadataResultCallback callback = new AltMetadataResultCallback(this, item);
      		LiveInfoTask task = new LiveInfoTask(callback);
      		trackInfoTask = task;
      		task.execute(item.getUri());
      	}
      	else
      	{
      		this.trackInfoItem = item;
      		TrackInfoCallback124495 callback = new TrackInfoCallback124495(Radio124495.this, item);
      		if (item.isAsset())
      		{
      			AssetInfoTask task = new AssetInfoTask(callback);
      			trackInfoTask = task;
      			try
      			{
      				String path = item.getUri();
      				String baseFolder = (playlist != null) ? playlist.getFolder() : null;
      				// Asset paths are relative to the playlist folder when it has one: folder
      				// audio and URI a.mp3 open audio/a.mp3.
      				if (baseFolder != null && !"".equals(baseFolder)) path = baseFolder + "/" + path;
      				task.execute(this.getAssets().openFd(path));
      			}
      			catch (IOException e)
      			{
      	    	// If the asset cannot be opened, the task and item are cleared and
      	    	// TrackInfoFallback124495 is posted to the UI handler instead.
      	    	e.printStackTrace();
      	    	trackInfoTask = null;
      				this.trackInfoItem = null;
      				if (uiHandler != null) uiHandler.post(new TrackInfoFallback124495(Radio124495.this, item));
      			}
      		}
      		else
      		{
      			RemoteInfoTask task = new RemoteInfoTask(callback);
      			trackInfoTask = task;
      			task.execute(item.getUri());
      		}
      	}
      }
      else
      {
      	// Without an item an error toast is posted.
      	if (uiHandler != null) uiHandler.post(new TrackInfoErrorToast124495(Radio124495.this));
      }
      break;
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
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
		// SAVED reloads with the one-day limit, any other status does nothing.
		if (this.playlistExpandable)
		{
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio124495_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 3600 * 24 * 1000;
				this.loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle)
	{
    super.onRestoreInstanceState(icicle);

    // Applied in onResume and then cleared, so the list state is restored only once.
    listState = icicle.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
    super.onResume();

    if (listState != null)
    {
    	getListView().onRestoreInstanceState(listState);
    	listState = null;
    }
  
    ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// retainingConfig is reset again in onPause.
		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
   
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    
    if (trackInfoItem != null)
    	outState.putParcelable("GettingTrackInfo", trackInfoItem);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The track-info scroll offset is saved only while that dialog is showing.
    if (showingTrackInfo && trackInfoView != null)
    {
    	View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
    	if (scrollView != null)
    	{
    		trackInfoScrollY = scrollView.getScrollY();
    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    	}
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
	@Override
  protected void onStart()
  {
    super.onStart();
    
    ActivityTracker.onStart(this);
    ThemeHelper.updateActionBar(this.getSupportActionBar(), themeId);

    this.playerMode = PodcastPreferences.getPlayerType(this);
  	
    // Binds the player once per start; bindRequested blocks a second bind while the first is still
    // pending.
    if (!bound && !bindRequested)
    {
    	bindRequested = true;
    	Intent intent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
    	intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
    	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The offline cache, unbound again in onStop.
    if (!cacheBound)
    {
    	cacheBound = true;
    	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    
  	IntentFilter intentFilter;
  	
    // Receivers live only between onStart and onStop; each is created and registered when its
    // field is null.
    if (audioServiceReceiver == null)
    {
    	intentFilter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
    	intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
    	intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
    	intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioServiceReceiver = new Radio124495$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) this.registerReceiver(audioServiceReceiver, intentFilter);
    }
    
    if (setRingtoneReceiver == null)
    {
    	intentFilter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      setRingtoneReceiver = new Radio124495$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null) this.registerReceiver(setRingtoneReceiver, intentFilter);
    }

    if (playlistManagerReceiver == null)
    {
    	intentFilter = new IntentFilter("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	intentFilter.addAction("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	intentFilter.addAction("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	intentFilter.addAction("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	intentFilter.addAction("com.Garvalix.CoranRadio.Radio124495.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new Radio124495$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null) this.registerReceiver(playlistManagerReceiver, intentFilter);
    }
    
    // The display catches up with whatever the service did while this activity was stopped.
    this.updateNowPlaying();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Radio124495_PlaylistManager.isSavingOrExpanding(this)) this.savePlaylist();
    
    if (fileLoadTask != null) 
    {
    	fileLoadTask.cancel(true);
    	fileLoadTask = null;
    }

    // Unbinds when a bind was requested even if the connection never reported, since bindService
    // was already called.
    if (bound || bindRequested)
    {
  		unbindService(playerConnection);
  		bound = false;
  		bindRequested = false;
    }
    if (cacheBound)
    {
    	unbindService(cacheConnection);
    	cacheBound = false;
    }
  
    if (audioServiceReceiver != null)
    {
    	this.unregisterReceiver(audioServiceReceiver);
    	audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
    	this.unregisterReceiver(setRingtoneReceiver);
    	setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
    	this.unregisterReceiver(playlistManagerReceiver);
    	playlistManagerReceiver = null;
    }

    // These views are looked up again on next use.
    trackTitleView = null;
    this.seekBar = null;
    
    // Also clears progressPending, so a refresh under way is not replayed when the menu is next
    // created.
    this.hideRefreshProgress();
    
  	ActivityTracker.onStop(this);
  }

  @Override
  protected void onUserLeaveHint()
  {
  	AudioService service = audioService;
  }
}
