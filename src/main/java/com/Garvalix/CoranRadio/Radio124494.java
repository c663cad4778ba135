/*
 * Lists the radio playlist and controls playback through an AudioService and an AudioCacheService,
 * both bound in onStart and unbound in onStop. When the track resources are expandable, the
 * playlist comes from the playlist manager service, which loads a saved JSON file or builds the
 * list from resource arrays and reports back through PlaylistManagerReceiver broadcasts. Otherwise
 * onCreate builds the playlist directly from the resource arrays. Playback commands go to the
 * service as started intents carrying a track index, and state flows back through
 * AudioServiceReceiver into updatePlaybackUi, updatePlayPauseButtons, setTrackTitle and
 * setTimeText. The receivers read and write this class's package-visible fields, so playlist,
 * audioService, seekBar and timeText are shared and may be null at any time. Shuffle and repeat
 * modes and the list position persist in SharedPreferences, and track-info state persists in the
 * instance bundle.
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

/**
 * Activity that lists the radio playlist and controls playback through the
 * audio service.
 */
public class Radio124494 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog id for the indeterminate progress dialog. Preparing it in onPrepareDialog starts the
	 * info lookup for pendingTrackInfoItem.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	/**
	 * Dialog id for the dialog that shows the trackInfo* fields. Id 0 is also handled, and is
	 * built by DialogFactory.
	 */
	private static final int PREF_INFO_DIALOG = 2;

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper.getThemeId, and it is later
	 * passed to the theme and station-name helpers.
	 */
	int themeMode = -1;
    private static boolean sEnabled = true;
    private static ThemeResolver themeHelper = new ThemeResolver();
    /**
     * True when the playlist is built by the playlist manager service rather than directly in
     * onCreate. It decides whether onStop saves the playlist and onRestart reloads it, and it
     * survives recreation through the instance bundle.
     */
    private boolean playlistExpandable;
    AsyncLoadTask loader;
	private Toast toast = null;
    /**
     * These gate the ringtone, notification-sound and alarm entries. Each flag is checked both
     * when the context menu is built and when an entry is chosen.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * In onCreateOptionsMenu this chooses between attaching a share provider to the share item and
     * removing that item.
     */
    private boolean showShareAction = false;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showProgress and hideProgress swap
     * its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * progressPending records a showProgress call made before the menu existed, so
     * onCreateOptionsMenu can replay it. needRefreshAction decides whether the refresh item stays
     * in the menu. Both are saved across recreation.
     */
    private boolean progressPending, needRefreshAction;
    boolean pendingRefresh = false;
    /**
     * List scroll state read in onRestoreInstanceState; onResume applies it once and then clears
     * it.
     */
    private Parcelable listState;
    /**
     * Added to list positions to get playlist indexes, and subtracted when selecting a row, in
     * every place this class maps between the two.
     */
    private int listOffset;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleText;
    
	/**
	 * bindService is called only when both flags are false. serviceBindRequested is set at the
	 * call itself, so a bind still waiting for its connection is neither repeated in onStart nor
	 * left bound by onStop, which unbinds when either flag is set.
	 */
	boolean serviceBound = false;
    private boolean serviceBindRequested = false;
	/**
	 * Handler used to post work to the main thread.
	 */
    private final Handler handler = new Handler();
    
    /**
     * Contents of the track info dialog; all six strings are written to the instance bundle and
     * read back in onCreate.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and restored
     * in onCreate.
     */
    int trackInfoScrollY;
    private ImageView albumArtView;
    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType sourceMode = PlayerType.STREAM;
    /**
     * Display rotation read once in onCreate; stays -1 if there is no default display.
     */
    private int screenRotation = -1;
    /**
     * Cleared in onDestroy; code in this class checks it for null before each use.
     */
    AudioService audioService;
    Playlist playlist;
    /**
     * True only when the activity starts without saved state. updateList then decides once whether
     * to start track 0, and clears the flag.
     */
    boolean listNeedsSync;
	private ServiceConnection playerConnection = new PlayerServiceConnection2(this);
    /**
     * Whether the info dialog is on screen. It is restored from the bundle and, with a pending
     * lookup, makes onCreate load the saved playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up. It is set before showDialog so onPrepareDialog knows
     * what to fetch, and it is saved in the bundle so the lookup can resume after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
	/**
	 * Last text passed to setTrackTitle. The receivers compare it with the no_track string, and it
	 * is saved in the bundle.
	 */
	String statusText;
	/**
	 * Pairs bindService with unbindService for cacheConnection across onStart and onStop.
	 */
	boolean cacheBound;
	/**
	 * Broadcast receiver to receive audio service state changes
	 */
	private Radio124494$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Like audioServiceReceiver, these are created and registered in onStart only when null, and
	 * unregistered and set to null in onStop.
	 */
	private Radio124494$SetRingtoneReceiver ringtoneReceiver;
	private Radio124494$PlaylistManagerReceiver playlistReceiver;
	/**
	 * May be null. onStop drops it, and the Stopped case of AudioServiceReceiver looks it up
	 * again.
	 */
	SeekBar seekBar;
	/**
	 * Found lazily by setTimeText.
	 */
	TextView timeText;
	/**
	 * Posted on timeText one second after updatePlaybackUi when the service is playing.
	 */
	Runnable timeTicker = new ProgressUpdateRunnable4(this);
	/**
	 * Started when the service pauses, and stopped, with timeText forced visible, on preparing,
	 * playing and stopped states.
	 */
	ProgressTimer positionTicker = new ProgressTimer(new BlinkRunnable3(this));
	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	private ServiceConnection cacheConnection = new CacheServiceConnection9(this);
	AudioCacheService cacheService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private AltCacheUpdateTask loadTask;

    /**
     * Get a string to display in the track info area while an item is playing.
     * 
     * @param currentTrack
     *            The currently playing item, or null if no item is playing.
     * @return A string that identifies the track, if available, and streams
     *         title, if available.
     */
    private String getNowPlayingText(AudioItem currentTrack) {
    	// Example: title "Song", album "A", no artist, year "Y" gives "Song (A, Y)". With
    	// shouldShowUri the URI follows after a space. The result is then placed into the
    	// listening_to string; a null track yields an empty text.
    	String text;
    	// A null track takes the final else branch and yields an empty text, which stays ""
    	// instead of being placed into the listening_to string.
    	if (currentTrack != null) {
        	text = currentTrack.getTitle();

        	// When the title is empty the URI stands in, and the album/artist/year suffix and the
        	// extra URI are skipped. If the URI is empty too, the text is "".
        	if (text == null || text.length() <= 0) {
        		text = currentTrack.getUri();
        		if (text == null || text.length() <= 0) {
        			text = "";
        		}
        	}

        	else {
	    		String album = currentTrack.getAlbum();
	    		String artist = currentTrack.getArtist();
	    		String year = currentTrack.getYear();
	    		boolean hasAlbum;
	    		boolean hasArtist;
	    		boolean hasYear;
	    		// A part counts as present only when it is non-null and non-empty. For example,
	    		// artist "" is skipped, so album "A" and year "Y" give "Song (A, Y)".
	    		hasAlbum = (album != null && album.length() > 0);
	    		hasArtist = (artist != null && artist.length() > 0);
	    		hasYear = (year != null && year.length() > 0);
	    		 
	    		if (hasAlbum || hasArtist || hasYear) {
	    			// Parts are joined in the fixed order album, artist, year, with ", " only
	    			// between parts that are present.
	    			text += " (";
	    	        if (hasAlbum) {
	    	        	text += album;
	    	        	if (hasArtist) {
	    	        		// For example, album "A" and artist "B" with no year give "Song (A,
	    	        		// B)". Artist "B" and year "Y" with no album take the next branch and
	    	        		// give "Song (B, Y)".
	    	        		text += ", " + artist;
	    	        	}
	    	        	if (hasYear) {
	    	        		text += ", " + year;
	    	        	}
	    	        }
	    	        else if (hasArtist) {
	    	        	text += artist;
	    	        	if (hasYear) {
	    	        		text += ", " + year;
	    	        	}
	    	        }
	    	        else if (hasYear) {
	    	        	text += year;
	    	        }
	    	        text += ")";
	    		}

	    		// In this branch the text already holds a non-empty title, so the separating space
	    		// is always added before the URI.
	    		if (currentTrack.showsUri()) {
	        		if (text.length() > 0) {
	        			text += " ";
	        		}
	        		text += currentTrack.getUri();
	        	}
        	}
    	}
    	else {
    		text = "";
    	}

		// Insert the track info text into the track title string.
		text = text.length() == 0 ? "" : getString(R.string.listening_to, text);

		return text;
    }

    /**
     * Set the given audio item as a ringtone.
     * 
     * @param index
     *            Index of the audio item to set as a ringtone.
     * @param type
     *            A ringtone type.
     */
    private void setAsRingtone(int index, int type) {

    	// Saving ringtones requires the media to be mounted on the device.
    	String state = Environment.getExternalStorageState();
    	// Nothing is sent to the ringtone service unless external storage is mounted. Otherwise a
    	// toast names the requested ringtone type, and getRingtoneTypeName throws for any type
    	// other than the three RingtoneManager types.
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
	    	// Set the selected item as a ringtone.
	    	AudioItem item = null;
    		if (this.playlist != null) {
    			// An out-of-range index leaves item null, which leads to the could-not-get-item
    			// toast below.
    			if (this.playlist.isValidIndex(index)) {
        			item = this.playlist.getItem(index);
    			}
    			if (item != null) {
        			// We can't save live streams as ringtones.
    				if (item.getType().isLiveStream()) {
    					Toast.makeText(
    							this, 
    							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
    							Toast.LENGTH_LONG).show();
    				} else {
	    				// We can't have ringtones on a tablet (without a phone) but tablets can have
	    				// notifications. So block ringtones on a tablet, but with the right sound format
	    				// they can still be used for notifications.
	    				boolean hasPhone = this.hasTelephony();
	    				// Only TYPE_RINGTONE is refused on devices without a phone radio;
	    				// notification and alarm types still go through.
	    				if (hasPhone == false && type == RingtoneManager.TYPE_RINGTONE) {
	    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    				} else {
			    			// The service receives the item, the playlist's asset folder and the
			    			// type. Its outcome returns as a broadcast that SetRingtoneReceiver
			    			// turns into a toast.
			    			Intent intent = new Intent(this, SetRingtoneService.class);
			    			intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", item);
			    			intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
			    			intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type);
				    		startService(intent);
	    				}
    				}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(
    				this, 
    				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
    				Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. updateInterval is the maximum age
     * in milliseconds: onCreate passes 0 when track info is involved and 86400000 otherwise, and
     * onRestart passes 86400000. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED answers, and the latter starts expandPlaylist.
     */
    private void loadPlaylist(long updateInterval) {
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.action.LOAD", null, this,
				Radio124494_PlaylistManager.class);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124494_playlist.json");
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", updateInterval);
		startService(intent);
    }

    void updateList(ListView listView) {
		if (listView != null) {
	        // The adapter is created on the first call and only given the new playlist afterwards,
	        // so the list keeps its adapter across reloads.
	        if (getListAdapter() == null) {
	            setListAdapter(new PlaylistAdapter(
	            		this, 
	            		this.playlist,
	            		R.layout.audio_list_row_radio124494));
	        }
	        else {
	        	PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	        	if (adapter != null) {
	        		adapter.setPlaylist(this.playlist);
	        	}
	        }
	
			// Restore the list position.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
		        // Restore the list offset.
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				// The list is fetched from the activity again, so the position is applied to the
				// activity's own list whatever view was passed in.
				listView = getListView();
				listView.setSelectionFromTop(index, top);
			}
	
			if (this.listNeedsSync == true && this.playlist != null && this.audioService != null) {
				boolean equals = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	
				// For example, on a fresh launch with an idle service, track 0 starts. If the
				// service is already active on this same playlist, playback is left alone. If it
				// is active on another playlist, track 0 of this list starts.
				if (this.audioService.isIdle()) {
					// Nothing is playing. Start playback from the first track.
					this.playTrack(0);
				} else if (this.audioService.isActive() && !equals) {
					// The audio service is busy with a playlist other than this one.
					// Start playback from the first track of this list.
					this.playTrack(0);
				}
				// The flag is cleared even when neither branch plays, so the sync runs at most
				// once per fresh creation. It is kept if the service or playlist is still missing.
				this.listNeedsSync = false;
			}
		}
    }

    /**
     * Set the playlist shuffle state.
     * 
     * @param playlistMode
     *            A playlist mode value.
     * @param message
     *            A message to show in a toast. If the message is null or the
     *            length of the string is 0 no toast is shown.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
    	
    	if (this.playlist != null) {
    		// The mode is set on both the local playlist and the service's playlist because they
    		// may be separate objects.
    		this.playlist.setPlaylistMode(playlistMode);
    	}

    	Playlist servicePlaylist = null;
    	if (this.audioService != null) {
    		servicePlaylist = this.audioService.getPlaylist();
    	}
    	if (servicePlaylist != null) {
    		servicePlaylist.setPlaylistMode(playlistMode);
    	}

    	// Save the shuffle state in case the activity is restarted.
		SharedPreferences settings 
			= getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored by enum name; getPlaylistMode reads this key first and converts it back
				// with valueOf.
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
    		this.showToast(message);
    	}
    }

    /**
     * Set the playlist repeat state.
     * 
     * @param repeatMode
     *            A repeat mode value.
     * @param message
     *            A message to show in a toast. If the message is null or the
     *            length of the string is 0 no toast is shown.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

    	if (this.audioService != null) {
    		// The service receives the mode through its own setter rather than through its
    		// playlist.
    		this.audioService.setRepeatMode(repeatMode);
    	}

    	if (this.playlist != null) {
    		this.playlist.setRepeatMode(repeatMode);
    	}

    	// Save the repeat mode in case the activity is restarted.
		SharedPreferences settings 
			= getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored by enum name under REPEAT_MODE in the same preferences file as the
				// shuffle mode.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

    	if (message != null && message.length() > 0) {
    		this.showToast(message);
    	}
    }

    /**
	 * Show a string on the screen via Toast.
	 * 
     * @param text
     *            The text to show. If null or the length of the text is 0, then
     *            no message is shown.
     */
    private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is created once and reused, so a new message replaces the one on
			// screen instead of queueing behind it.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
    }

    void updatePlayPauseButtons(boolean playing) {

    	// The pause button shows only when the caller reports playing and the service holds this
    	// activity's playlist. For example, playing=true while the service plays another list
    	// still shows the play button.
    	boolean playingPlaylist = (playing && this.isPlayingPlaylist());

    	if (this.playButton == null) {
    		this.playButton = (ImageButton) this.findViewById(R.id.play);
    	}
    	if (this.playButton != null) {
    		if (playingPlaylist) {
    			this.playButton.setVisibility(View.GONE);
    		} else {
    			this.playButton.setVisibility(View.VISIBLE);
    		}
    	}

    	if (this.pauseButton == null) {
    		this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    	}
    	if (this.pauseButton != null) {
    		if (playingPlaylist) {
    			this.pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			this.pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * Determine whether the audio cache holds a file for the given URI.
     * 
     * @param uri
     *            The URI of the audio item.
     * @return True if the cached file exists.
     */
    boolean isCached(String uri) {
    	// The short-circuit keeps getFilePath from being called without a bound cache service or
    	// with a null or empty URI. A true result needs a file at the returned path.
    	return this.cacheService != null && uri != null && uri.length() > 0
    			&& new File(this.cacheService.getFilePath(uri)).exists();
    }

	void setTimeText(String text) {
		// The view is looked up lazily and kept; onStop does not clear this reference.
		if (this.timeText == null) {
			this.timeText = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.timeText != null) {
			this.timeText.setText(text);
		}
	}

    /**
	 * Start playing the playlist at the given track.
	 * 
	 * @param index
	 *            Index of the track to play.
	 */
	void playTrack(int index) {
		if (this.playlist != null) {
			// The current index is set on the local playlist before the service receives it, so
			// the service sees the chosen track.
			this.playlist.setCurrentIndex(index);
		}

		// The item comes from the list adapter; a null item sends nothing to the service.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			
			if (this.audioService != null) {
				// The playlist is handed over and refreshed, and auto-resume is turned off, before
				// the play intent starts the service at the chosen index.
				this.audioService.setPlaylist(this.playlist);
	        	this.audioService.refresh();
	        	this.audioService.setAutoResume(false);
	        	
	        	Intent intent 
	        		= new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	        	intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", index);
	        	startService(intent);
				// Dropping the title view makes updatePlaybackUi set the title again, because it
				// writes the now-playing text only when this reference is null.
				this.trackTitleText = null;
	        	
	        	// When no binding exists yet, a bind is requested with the same play intent. When
	        	// already bound, the UI is refreshed here because no state broadcast may follow.
	        	if (this.serviceBound == false) {
	        		this.serviceBindRequested = true;
	        		this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
	        	} else {
	        		// If we are already bound to the service, then the playing 
	        		// status may not have changed and we might need to explicitly
	        		// refresh the play/pause button status.
	        		this.updatePlaybackUi();
	        	}
			}
		}
	}

    /**
     * Set the title of the currently playing track.
     * 
     * @param trackTitle
     *            The title to display in the status area. Set to "" to show no
     *            title.
     */
    void setTrackTitle(String trackTitle) {
		// statusText is recorded even when the title view can't be found, so the text still
		// reaches the instance bundle and the receivers' comparisons.
		this.statusText = trackTitle;
    	
    	if (this.trackTitleText == null) {
    		this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
    	}
    	if (this.trackTitleText != null) {
    		this.trackTitleText.setText(trackTitle);
    	}
    }

    /**
     * Get the name of the ringtone type, suitable for display in a user
     * interface.
     * 
     * @param type
     *            One of RingtoneManager.TYPE_RINGTONE,
     *            RingtoneManager.TYPE_NOTIFICATION or
     *            RingtoneManager.TYPE_ALARM.
     * @return The name of the ringtone type, suitable for display in a user
     *         interface.
     */
    private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = this.getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = this.getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = this.getString(R.string.alarm_sound);
			break;

		default:
			// Callers must pass one of the three RingtoneManager types.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
    }

    /**
     * Start the process of expanding the playlist.
     */
    final void expandPlaylist() {
		// The manager builds the tracks from the resource arrays, saves them to the JSON file, and
		// broadcasts PLAYLIST_EXPANDED. PlaylistManagerReceiver then takes the playlist from
		// getCurrentPlaylist and hides the progress indicator.
		Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Radio124494_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
				.setName("Radio124494/radio_playlist_504414_378700_124494")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(this.getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName()).build();
		if (playlist != null) {
			// The empty playlist is passed through the manager's static setter before the intent
			// is sent; only the resource ids and file name travel as extras.
			Radio124494_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124494_track_files);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124494_track_titles);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124494_track_descriptions);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124494_track_types);
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124494_playlist.json");
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(intent);
			// The indicator is turned off by PlaylistManagerReceiver on PLAYLIST_EXPANDED or on an
			// ERROR_EXPANDING status.
			this.showProgress();
		} else {
			// If the builder returns null, the list is refreshed with whatever playlist the
			// activity already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			this.updateList(this.getListView());
		}
    }

    /**
     * Get the playlist mode.
     * 
     * @return The playlist mode.
     */
    final PlaylistMode getPlaylistMode() {
		// The mode saved by setPlaylistMode; without one, the playlist's or the service's.
		String savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// A saved mode wins. Without one, the fallback order is the local playlist, then the
		// service, then SEQUENTIAL. For example, with nothing saved, no playlist and a service in
		// SHUFFLE, the result is SHUFFLE.
		PlaylistMode playlistMode = (savedMode == null) ? null : PlaylistMode.valueOf(savedMode);
		if (playlistMode == null) {
			if (this.playlist != null) {
				playlistMode = this.playlist.getPlaylistMode();
			} else if (this.audioService != null) {
				playlistMode = this.audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
    }

    /**
     * Save the position of the track list.
     */

    private void saveListPosition() {

		// Save the current position of the track list.
		int index = this.getListView().getFirstVisiblePosition();
		// The first child's top edge is its pixel offset, and it is often negative when partly
		// scrolled off. With the row index, setSelectionFromTop in updateList restores the exact
		// scroll. An empty list saves 0.
		View view = this.getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (this.playlist != null) {
					// The player state and current index are saved with the position in the
					// activity's own preferences.
					editor.putString("playerState", this.playlist.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
    }

    /**
     * Determine whether the audio service is playing the list selections.
     * 
     * @return True if the audio service is playing the list, false if it is not
     *         playing or the list is not prepared.
     */
    final boolean isPlayingPlaylist() {
    	boolean isPlaying = false;
		if (this.audioService != null && this.playlist != null) {
    		// The result depends only on whether the service holds the same playlist, not on
    		// whether audio is playing, so a paused or stopped service on this list also returns
    		// true.
    		isPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
		}
		return isPlaying;
    }

    /**
     * Determine whether the device has telephony hardware. Returns false for
     * tablets without a phone radio.
     * 
     * @return True if the device has a telephone or the telephony service is
     *         unavailable, false if it has none.
     */
    private boolean hasTelephony() {
    	// Stays true when the telephony service is unavailable; only a reported PHONE_TYPE_NONE
    	// makes it false.
    	boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	if (telephonyManager != null) {
    		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
    			hasPhone = false;
    		}
    	}
    	return hasPhone;
    }

    /**
	 * @return An intent that shares what is being listened to as plain text.
	 */
	private Intent createShareIntent() {
		String body = "";
    	// Text sources in order of preference: the service's now-playing text, unless it is the
    	// no_track string, followed by the item's URI when shown; then the local playlist's
    	// current item; then the station name.
    	if (this.audioService != null && this.audioService.hasCurrentTrack()) {
	    	String title = this.audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				body = getString(R.string.listening_to, title);
			}
	    	AudioItem item = this.audioService.getCurrentItem();
	    	if (item != null && item.showsUri()) {
        		if (body.length() > 0) {
        			body += " ";
        		}
        		body += item.getUri();
        	}
    	}
    	else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
    		// getNowPlayingText already wraps the text in the listening_to string.
    		body = this.getNowPlayingText(this.playlist.getCurrentItem());
    	}
    	if (body.length() == 0) {
			// Used whenever the previous steps produced nothing, so the shared text is never
			// empty.
			body = this.getString(R.string.listening_to, ThemeHelper.getStationName(this, this.themeMode));
    	}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		
		return sendIntent;
	}

    /**
     * Turn on the progress indicator.
     */
    private void showProgress() {
    	// If the menu doesn't exist yet, the request is remembered and onCreateOptionsMenu replays
    	// it once the refresh item is available.
    	if (this.refreshMenuItem != null) {
    		this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
    	} else {
    		this.progressPending = true;
    	}
    }

    /**
     * Turn off the progress indicator.
     */
    final void hideProgress() {
    	// Clear the progress value.
		if (this.refreshMenuItem != null) {
			// progressPending is cleared even when there is no menu item, so a later menu creation
			// won't start the indicator.
			this.refreshMenuItem.setActionView(null);
		}
		this.progressPending = false;
    }

    /**
     * Update the play, stop and pause buttons, and track offset labels.
     */
    final void updatePlaybackUi() {

    	// Nothing is changed when the service is unbound or holds a different playlist.
    	if (this.audioService != null && this.isPlayingPlaylist()) {

            boolean playing = this.audioService.isPlaying();

    		if (this.audioService.hasCurrentTrack()) {

	        	// The title is written only when the view reference is null, which is after
	        	// playTrack or onStop dropped it, so later titles set by the receivers are not
	        	// overwritten.
	        	if (this.trackTitleText == null) {
	        		this.setTrackTitle(this.audioService.getNowPlayingText());
	        	}

	        	// -1 means the service has no position, which is shown as 0:00.
	        	int currentPosition = this.audioService.getPosition();
	    		// Show the track position.
	    		if (currentPosition != -1) {
	    			this.setTimeText(TimeFormat.format(currentPosition));
	    		}
	    		else {
	    			this.setTimeText("0:00");
	    		}

	    		if (playing && this.timeText != null) {
		        	// The ticker is posted only while the service is playing and the time label
		        	// exists.
		        	this.timeText.postDelayed(this.timeTicker, 1000);
	    		}
    		}
    		else {
    			this.setTimeText("0:00");
    		}

        	this.updatePlayPauseButtons(playing);
    	}
    }

    /**
     * Start the process of saving the radio playlist.
     */
    final void savePlaylist() {
		Intent getIntent = new Intent("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.action.SAVE", null, this,
				Radio124494_PlaylistManager.class);
		getIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124494_playlist.json");
		// The manager receives the playlist through its static setter, not as an intent extra, so
		// the setter must run before the service handles the intent.
		Radio124494_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(getIntent);
    }

    /**
     * Hand a newly loaded playlist to the audio service. When the service is
     * playing the same playlist, the playing track is kept as the current
     * track of the new playlist.
     * 
     * @param newPlaylist
     *            The newly loaded playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
    	// Nothing happens without a bound service or a new playlist. If the service has no
    	// playlist, the new one is handed over directly.
    	if (this.audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = this.audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			Playlist.checkState();
    			// If the service's playlist already matches the activity's playlist, which callers
    			// set to newPlaylist first, only the player state is copied. Otherwise the index
    			// repair below runs.
    			if (!servicePlaylist.matches(this.playlist)) {
    				// The service is left untouched while it plays a different playlist; in that
    				// case the new list is not handed to it either.
    				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
    					// The service is playing another playlist; leave it alone.
    					return;
    				}
    				// Example: the service plays item X at index 5. In the new list getItem(5) is
    				// not X, so indexOf(X) is tried; if X sits at 4, the index becomes 4. If
    				// neither the item nor its URI is found, the index stays -1 and newPlaylist
    				// keeps its own current index.
    				int playingIndex = servicePlaylist.getCurrentIndex();
    				// The service's index is kept only if it points at the item being played in
    				// the new list. Otherwise the item is looked up there, first as an item, then
    				// by URI.
    				if (playingIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(playingIndex), 
    						this.audioService.getCurrentItem())) {
    					// Find the playing item in the new playlist.
    					AudioItem audioItem = this.audioService.getCurrentItem();
    					if (audioItem != null) {
    						playingIndex = newPlaylist.indexOf(audioItem);
    						if (playingIndex == -1) {
    							playingIndex = newPlaylist.indexOfUri(audioItem.getUri());
    						}
    					}
    					else {
    						playingIndex = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(playingIndex)) {
    					newPlaylist.setCurrentIndex(playingIndex);
    				}
    			}
    			// The player state is copied so the new list's rows show what the service is
    			// doing.
    			newPlaylist.setPlayerState(this.audioService.getState());
    		}
    		this.audioService.setPlaylist(newPlaylist);
    		this.audioService.refresh();
    	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		if (v != null) {
			int id = v.getId();
	
			// The current playlist is handed over again before each play, and playback starts at
			// its current index, or at 0 without a playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
		    		this.audioService.setPlaylist(this.playlist);
		        	this.audioService.refresh();
		        	Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
		        	intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					// This is the same PLAYER_TYPE value that onStart uses when binding.
					intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this list, it moves to the previous track itself.
				// Otherwise only the local current index moves and the rows redraw, without any
				// audio.
				if (this.isPlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
	        	} else {
					if (this.playlist != null) {
						this.playlist.moveToPrevious();
	
			        	BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
			        	if (listAdapter != null) {
				        	listAdapter.notifyDataSetChanged();
			        	}
		        	}
		        	else {
		        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        }
			} else if (id == R.id.next) {
				// Same split as the previous button: the service advances its own playlist, while
				// a local move records a MANUAL advance reason.
				if (this.isPlayingPlaylist()) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
	        	} else {
					if (this.playlist != null) {
						this.playlist.moveToNext(AdvanceReason.MANUAL);
	
			        	BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
			        	if (listAdapter != null) {
				        	listAdapter.notifyDataSetChanged();
			        	}
		        	}
		        	else {
		        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        }
			} else if (id == R.id.indicator_shuffle_box) {
				// The toggle is based on getPlaylistMode, which reads the saved preference first,
				// so it flips the persisted mode even before a playlist exists.
				if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					this.setPlaylistMode(
							PlaylistMode.SHUFFLE, 
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(
							PlaylistMode.SEQUENTIAL, 
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Loop through the repeat mode settings when we click the
				// repeat symbol.
				switch (this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF) {
				// Each click moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF. Without
				// a playlist the cycle starts from OFF, so the click selects ONE_TRACK.
				case OFF:
					this.setRepeatMode(
							RepeatMode.ONE_TRACK, 
							this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(
							RepeatMode.ALL_TRACKS, 
							this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(
							RepeatMode.OFF, 
							this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		
		// onCreateContextMenu stores the adapter position as the item id, so the offset is applied
		// here to get the playlist index. The group id selects the action.
		int position = item.getItemId();
		if (position != -1) {
			position += this.listOffset;

			switch (item.getGroupId()) {
			// Groups 1, 2, 3, 4 and 6 are the ones onCreateContextMenu adds. Every recognised
			// group reports the item as handled, even when its flag blocks the action.
			case 1:
				if (this.ringtoneAllowed) {
					this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				result = true;
				break;

			case 2:
				if (this.notificationAllowed) {
					this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				result = true;
				break;

			case 3:
				if (this.alarmAllowed) {
					this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				result = true;
				break;

			case 6:
				// Track info: the lookup starts when the progress dialog is prepared.
				if (this.playlist != null) {
					AudioItem infoItem = this.playlist.getItem(position);
					if (infoItem != null) {
						infoItem.getType().isLiveStream();
						this.pendingTrackInfoItem = infoItem;
						this.showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				result = true;
				break;
			// The download is started with autoplay on, through the bound cache service or else by
			// starting it with a DOWNLOAD intent. Live streams and non-cacheable items are
			// skipped.
			case 11:
				if (this.playlist != null) {
					AudioItem itemToCache = this.playlist.getItem(position);
					if (itemToCache != null && itemToCache.isCacheable() && !itemToCache.getType().isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(itemToCache.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", itemToCache.getUri());
							intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				result = true;
				break;
			// Same as the previous case, but the download is started with autoplay off.
			case 12:
				if (this.playlist != null) {
					AudioItem itemToCache = this.playlist.getItem(position);
					if (itemToCache != null && itemToCache.isCacheable() && !itemToCache.getType().isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(itemToCache.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", itemToCache.getUri());
							intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				result = true;
				break;
			case 13:
				// A download is cancelled only through a bound cache service; there is no intent
				// fallback.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem itemToCache = this.playlist.getItem(position);
					if (itemToCache != null) {
						this.cacheService.cancelDownload(itemToCache.getUri());
					}
				}
				result = true;
				break;
			// Groups 14 and 15 both start playback at the chosen position.
			case 14:
				this.playTrack(position);
				result = true;
				break;
			case 15:
				this.playTrack(position);
				result = true;
				break;
			// A pause is sent only when the chosen row is the current track of the playlist the
			// service holds.
			case 16:
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
		        		this.audioService.refresh();
		        		this.audioService.setAutoResume(false);
			        	Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
			        	this.startService(intent);
		        	}
				}
				result = true;
				break;
			case 17:
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
		        		this.audioService.refresh();
		        		this.audioService.setAutoResume(false);
			        	Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			        	this.startService(intent);
					}
				}
				result = true;
				break;
			// On the playing row the service rewinds and the cached progress is reset to 0. On
			// other rows only the cached progress is reset, and only with a bound cache. The rows
			// redraw only when something changed.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
						int seekPosition = 0;
		        		this.audioService.refresh();
		        		this.audioService.setAutoResume(false);
		        		this.audioService.rewind();
		        		if (this.cacheService != null) {
		        			this.cacheService.setProgress(this.playlist.getItemUri(position), seekPosition);
		        		}
		        		changed = true;
		        	} else {
		        		if (this.cacheService != null) {
		        			this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
		        			changed = true;
		        		}
		        	}
					if (changed) {
			        	BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
			        	if (listAdapter != null) {
				        	listAdapter.notifyDataSetChanged();
			        	}
		        	}
				}
				result = true;
				break;
			// The cached file is deleted through the bound service, or else through a DELETE
			// intent.
			case 19:
				if (this.playlist != null) {
					AudioItem itemToDelete = this.playlist.getItem(position);
					if (itemToDelete != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteItem(itemToDelete.getUri());
						} else {
							Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", itemToDelete.getUri());
							startService(intent);
						}
					}
				}
				result = true;
				break;
			// Shares the chosen item's text, not the current track's, and falls back to the
			// station name when the item yields no text.
			case 4:
				if (this.shareAllowed) {
					Intent sendIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) {
							String body = this.getNowPlayingText(audioItem);
							if (body.length() == 0) {
								body = this.getString(R.string.listening_to, ThemeHelper.getStationName(this, this.themeMode));
					    	}
					
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, body);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						this.startActivity(sendIntent);
					}
				}
				result = true;
				break;
			}
		}
		
		// Unrecognised groups, and item id -1, fall through to the superclass.
		if (result == false) {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The playback controls are inflated into the stub. If inflation yields no view, the stub
		// is hidden.
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID means the inflated view keeps the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View viewInflated = controlsStub.inflate();
			if (viewInflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
	        else {
				TextView listTitle = (TextView) viewInflated.findViewById(R.id.track_title);
	    		if (listTitle != null) {
					try {
			    		listTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					} catch (IllegalArgumentException ciex) {
						// Don't change the title color.
					}
				}
			}
		}

		// These lookups run after the stub is inflated, so views from the inflated layout can be
		// found.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		if (this.themeMode == -1) {
			this.themeMode = ThemeHelper.getThemeId(this);
		}

		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setupActionBar(ab, false, themeHelper.resolve(this, "list"));
			ThemeHelper.applyTheme(this, ab, this.themeMode);
		}

		ListView listView = getListView();
		this.registerForContextMenu(listView);

		// True when track info is being shown or fetched.
		boolean gettingTrackInfo = false;
		// Track-info state and the status text come back from the bundle, so an open info dialog
		// or pending lookup survives recreation.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a lookup item was saved or the info dialog was showing.
			gettingTrackInfo = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Indicate that the playlist in the service might need to be synced with
		// the list view. We have to delay syncing until the list view is ready.
		this.listNeedsSync = (savedInstanceState == null);

		// When the manager is idle, either its load is started or the list is built directly. When
		// it is busy, its pending broadcast will deliver the playlist.
		if (Radio124494_PlaylistManager.isLoadingOrExpanding(this) == false) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124494_track_types, R.array.Radio124494_track_files);
			// An expandable playlist is loaded through the manager. PlaylistManagerReceiver,
			// registered in onStart, receives the answer, so the list starts empty until then.
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is involved.
				this.loadPlaylist(this.showingTrackInfo == false && gettingTrackInfo == false ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built straight from the resource arrays and shown
				// at once.
				this.playlist = new PlaylistBuilder(this)
	    		.setName("Radio124494/radio_playlist_504414_378700_124494")
	    		.setTracks(this, R.array.Radio124494_track_files, R.array.Radio124494_track_titles, R.array.Radio124494_track_descriptions, R.array.Radio124494_track_types)
	    		.setSource(PlaylistSource.AUTOMATIC)
				.setPlaylistMode(this.getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();
				
		        updateList(listView);
			}
		}
		else {
			// Without saved state, the flags are recomputed here, because the restore block above
			// was skipped.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124494_track_types, R.array.Radio124494_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// The indicator is shown only when the manager is expanding, and hidden by the
			// receiver's broadcast handling.
			if (Radio124494_PlaylistManager.isExpanding(this)) {
				this.showProgress();
			}
		}

		// Hardware volume keys then adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));

		ActivityHelper.init(this);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation is read only when a default display is available.
			this.screenRotation = display.getRotation();
		}
	}

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info 
			= (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Adapter positions map to playlist indexes through the offset. Items are added with the
		// unshifted position as id, and onContextItemSelected shifts it again.
		int position = info.position + this.listOffset;
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				// Set the menu title to the audio item title.
				String title = audioItem.getTitle();
				menu.setHeaderTitle(title);
				// Track info is offered only when the item exists; a missing item gets the generic
				// menu title.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs phone hardware, matching the check in setAsRingtone.
			if (this.ringtoneAllowed && this.hasTelephony()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
    	switch(id)
    	{
    	case GET_TRACK_INFO_DIALOG:
        	// Indeterminate because the lookup reports no progress; a cancel listener is attached
        	// so the dialog can be cancelled.
        	ProgressDialog d = new ProgressDialog(this);
            dialog = d;
        	d.setMessage(this.getString(R.string.getting_track_info));
        	d.setIndeterminate(true);
        	d.setOnCancelListener(new AltTaskCancelListener(this));
    		break;
    	case PREF_INFO_DIALOG:
    		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
    		// onSaveInstanceState can read its scroll offset.
    		this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.track_info_dialog_title);
            b.setView(this.trackInfoView);
            b.setPositiveButton(android.R.string.ok, new AltResetFlagClickListener(this));
            b.setOnCancelListener(new ResetFlagCancelListener(this));
            dialog = b.create();
    		break;
    	// Dialog id 0 is built by DialogFactory.
    	case 0:
    		dialog = DialogFactory.create(this);
    		break;
    	default:
    		dialog = super.onCreateDialog(id);
    	}
        return dialog;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com
     * .actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get a MenuInflater for inflating menu items.
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share intent is built when the menu is created, so it reflects the track playing at
        // that moment.
        if (this.showShareAction) {
	        MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
		    		provider.setShareIntent(this.createShareIntent());
				}
	    	}
        } else {
        	menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if (this.needRefreshAction) {
	        // The refresh item is kept, and a progress request that arrived earlier is replayed on
	        // it.
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (this.progressPending) {
	        	this.showProgress();
	        }
        } else {
        	// Clearing the reference makes showProgress only record the request.
        	this.refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

	/* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
	protected void onDestroy() {

		ActivityTracker.onDestroy(this);

		super.onDestroy();

        AudioService temp = this.audioService;
        // The running lookup is cancelled, and the pending item, the service reference and the
        // album art drawables are dropped.
        if (this.trackInfoTask != null) {
	        this.trackInfoTask.cancel(true);
	        this.trackInfoTask = null;
	    }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        if (this.albumArtView != null) {
        	this.albumArtView.setImageDrawable(null);
        	this.albumArtView.setBackgroundDrawable(null);
        	this.albumArtView = null;
        }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockListActivity#
	 * onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {

		// The list position is turned into a playlist index; a negative result starts nothing.
		int index = position + this.listOffset;
		if (index >= 0) {
    		this.playTrack(index);
		}

		super.onListItemClick(list, view, position, id);

		return;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onOptionsItemSelected(
	 * com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
	        if (this.audioService != null) {
			    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			    this.startService(stopIntent);
	        }
			handled = true;
			break;
		case R.id.goto_current_track:
			if (this.playlist != null) {
				AudioService temp = this.audioService;
				// The service keeps the index of the track it plays in the shared playlist.
				int index = this.playlist.getCurrentIndex();
				if (this.playlist.isValidIndex(index)) {
					this.getListView().setSelection(index - this.listOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The shuffle cases leave handled false, so ThemeHelper and the superclass also receive
		// these items after the mode is set.
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// The repeat items take effect only with a playlist; otherwise they fall through to
		// ThemeHelper and the superclass.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.refresh:
			// The position is saved first, so updateList can restore it once the expanded playlist
			// arrives.
			this.saveListPosition();
			this.expandPlaylist();
			handled = true;
			break;

		case R.id.share:
			Intent sendIntent = this.createShareIntent();
			this.startActivity(sendIntent);
			handled = true;
			break;
		}

		if (handled == false) {
			// Items not handled here are offered to ThemeHelper before the superclass.
			handled = ThemeHelper.handleOptionsItem(this, item);
		}
		if (handled == false) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {

		ActivityTracker.onPause(this);

		super.onPause();

		// Save the list position when pausing.

		this.saveListPosition();

		// Reset here, so the flag is true only between onRetainNonConfigurationInstance and the
		// next pause.
		this.configChanging = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional section's heading, line and text are shown together only when the field is
		// non-empty, and hidden together otherwise.
		if (id == PREF_INFO_DIALOG) {
			if (this.showingTrackInfo && this.trackInfoView != null) {

				// Initialize the track details

				TextView infoView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (infoView != null) {
					// An empty title shows the track_has_no_title string instead.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						infoView.setText(this.trackInfoTitle);
					}
					else {
						infoView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll view is restored by posting, so it runs after the dialog
							// has been laid out.
							scrollView.post(new AltScrollToPositionRunnable(this, scrollView));
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG) {
			// The lookup depends on the item. A live stream gets LiveInfoTask on its URI. A
			// bundled asset gets AssetInfoTask on a file descriptor. Anything else gets
			// RemoteInfoTask on its URI. The task is kept in trackInfoTask so onDestroy can cancel
			// it.
			AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					this.pendingTrackInfoItem = item;
					MetadataResultCallback2 listener = new MetadataResultCallback2(this, item);
					LiveInfoTask liveTask = new LiveInfoTask(listener);
					this.trackInfoTask = liveTask;
					liveTask.execute(item.getUri());
				} else {
					this.pendingTrackInfoItem = item;
					InfoResultCallback listener2 = new InfoResultCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener2);
						this.trackInfoTask = assetTask;
						try {
							String uri = item.getUri();
							String folder = (this.playlist != null) ? this.playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								// For example, folder "f" and URI "a.mp3" open the asset
								// "f/a.mp3"; a null or empty folder opens the URI as given.
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(uri);
							assetTask.execute(fd);
						} catch (IOException ioex) {
							// If the asset can't be opened, the task and the pending item are
							// cleared and ShowInfoRunnable is posted for the item.
							this.trackInfoTask = null;
							ioex.printStackTrace();
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new ShowInfoRunnable(this, item));
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener2);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(item.getUri());
					}
				}
			} else {
				// Without a pending item, UnableToGetInfoRunnable is posted.
				if (this.handler != null) {
					this.handler.post(new UnableToGetInfoRunnable(this));
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean results = super.onPrepareOptionsMenu(menu);
		
		return results;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        
		// Only an expandable playlist is refreshed on restart. The manager's last status chooses
		// between expanding again (EXPANDED) and loading a saved file up to one day old (SAVED).
		if (this.playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio124494_PlaylistManager.readStatus(this); 
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        // The state is kept until onResume, which applies it to the list and clears it.
        this.listState = savedInstanceState.getParcelable("listState");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}

		ActivityTracker.onResume(this);
	}

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onRetainNonConfigurationInstance()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Remember that the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The list's scroll state is saved alongside the playlist position that onPause writes to
        // preferences.
        this.listState = this.getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", this.listState);
        // The pending item is written only when present, so onCreate reads null back when no
        // lookup was running.
        if (this.pendingTrackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
	        View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	// The scroll offset is captured only while the info dialog is showing.
	        	this.trackInfoScrollY = scrollView.getScrollY();
	        	savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	        }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        
        savedInstanceState.putString("StatusText", this.statusText);
   }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
    @Override
	protected void onStart() {

		super.onStart();

		ActivityTracker.onStart(this);

		ThemeHelper.updateActionBar(this.getSupportActionBar(), this.themeMode);

		this.sourceMode = PodcastPreferences.getPlayerType(this);

    	// Binds with the START action only when no bind is active or pending; playTrack can also
    	// request a bind, with the play intent.
    	if (this.serviceBound == false && this.serviceBindRequested == false) {
			this.serviceBindRequested = true;
    		Intent intent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	// The offline cache, unbound again in onStop.
    	if (this.cacheBound == false) {
    		// The cache service is bound at each start and unbound in onStop.
    		this.cacheBound = true;
    		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    	}

		// Each receiver is created and registered only when null, and onStop unregisters it and
		// sets it to null, which keeps registration and unregistration paired.
		if (this.audioServiceReceiver == null) {
	        // Register to receive events from the audio service.
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Radio124494$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		
		if (this.ringtoneReceiver == null) {
	        // Register to receive events from the ringtone service.
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Radio124494$SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		
		if (this.playlistReceiver == null) {
	        // Register to receive events from the playlist manager.
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Radio124494$PlaylistManagerReceiver(this);
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			}
		}

   		// If the service is already bound, the controls reflect its state at once; otherwise this
   		// returns without changes.
   		this.updatePlaybackUi();
   }

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
    @Override
	protected void onStop() {
		super.onStop();

		// Save the expandable playlist unless the playlist manager is
		// already saving or expanding it.
		if (this.playlistExpandable && Radio124494_PlaylistManager.isSavingOrExpanding(this) == false) {
			this.savePlaylist();
		}

		if (this.loadTask != null) {
			this.loadTask.cancel(true);
			this.loadTask = null;
		}

		// The service is unbound even when the bind was only requested, and both flags are cleared
		// so the next onStart binds again.
		if (this.serviceBound == true || this.serviceBindRequested == true) {
        	this.unbindService(this.playerConnection);
        	this.serviceBound = false;
        	this.serviceBindRequested = false;
		}
		// The cache connection is unbound here, and the flag is cleared so the next onStart binds
		// it again.
		if (this.cacheBound == true) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// View references are dropped here and looked up again on next use; dropping the title
		// view also lets updatePlaybackUi set the title again.
		this.trackTitleText = null;
		this.seekBar = null;
		// The indicator is hidden and any pending request is cleared; the next menu creation won't
		// replay it.
		this.hideProgress();

		ActivityTracker.onStop(this);
	}

    /* (non-Javadoc)
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
        AudioService temp = this.audioService;
    }
}
