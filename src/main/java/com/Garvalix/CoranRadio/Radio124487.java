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
 * List activity for one station's playlist, with radio controls above the list. It binds to
 * AudioService between onStart and onStop, and registers its three receivers over the same span.
 * Playlist loading, expanding and saving go through Radio124487_PlaylistManager, which replies by
 * broadcast. Written on the pattern of Radio124490, whose playlist manager is its twin; its members
 * carry the names its helpers use.
 */
public class Radio124487 extends SherlockListActivity implements View.OnClickListener {
	AudioService audioService;
	AudioCacheService cacheService;
	boolean serviceStarted;
	
	private Radio124487$PlaylistManagerReceiver playlistReceiver;
	
	private Radio124487$AudioServiceReceiver audioServiceReceiver;
	private Radio124487$SetRingtoneReceiver ringtoneReceiver;
	
	private ServiceConnection cacheConnection = new CacheServiceConnectionAlt3(this);
	
	Playlist playlist;
	String statusText;
	
	SeekBar seekBar;
	TextView timeCurrentView;
	ProgressTimer progressTimer = new ProgressTimer(new VisibilityToggleRunnableAlt(this));
	
	// Whether a configuration change is retaining this instance.
	private boolean retainingConfig;
	
	boolean showingTrackInfo;
	private View trackInfoView;
	TrackInfoTask infoTask;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	// The description row of the track info dialog.
	String trackInfoLocation;
	
	AsyncLoadTask listTask;
	
	private boolean playlistExpandable;
	
	private MenuItem refreshMenuItem;
	
	private boolean refreshAvailable;
	
	private CacheSyncTaskA loadTask;
	
	private Parcelable listState;
	boolean firstLoad;
	
	private boolean progressPending;
	
	private static ThemeResolver themeResolver = new ThemeResolver();
	
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private Toast toast = null;
	
	/**
	 * serviceBound is cleared in onStop, and only while it is true. bindRequested stops onStart
	 * from issuing a second bindService while one is already pending.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	
	private static boolean enabled = true;
	
	boolean blinkOn = false;
	
	private final Handler handler = new Handler();
	
	/**
	 * -1 means the theme has not been resolved yet. onCreate reads the preference only in that
	 * case.
	 */
	int themeId = -1;
	
	/**
	 * Added to a ListView row position to get the playlist index. Context menu items carry the raw
	 * row as their id, and onContextItemSelected adds the offset again. With an offset of 2, row 3
	 * is playlist item 5.
	 */
	private int positionOffset;
	
	/**
	 * -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;
	
	private ServiceConnection playerConnection = new PlaybackServiceConnectionAlt2(this);
	
	private PlayerType playbackType = PlayerType.STREAM;
	
	// Thread to be called to update seek position.
	Runnable timeUpdater = new ProgressUpdaterAlt(this);
	
	/**
	 * Gets the description of the specified item.
	 * @param item The item to describe.
	 * @return The "listening to" text for the item.
	 */
	private String getItemDescription(AudioItem item) {
		// Builds the text wrapped by R.string.listening_to. For example, title "A", artist "B" and
		// year "2000" give "A (B, 2000)". With no title the URL is used, or "" when the URL is
		// also empty, and artist, album and year are then left out. A null item yields "".
		String description = null;
		if (item != null) {
			description = item.getTitle();
			if (description == null || description.length() <= 0) {
				String url = item.getUri();
				if (url == null || url.length() <= 0) description = "";
				else  description = item.getUri();
			}
			else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum) description += ", " + album;
						if (hasYear) description += ", " + year;
					}
					else if (hasAlbum) {
						description += album;
						if (hasYear) description += ", " + year;
					}
					else {
						if (hasYear) description += year;
					}
					description += ")";
				}
				
				// The URL is appended only when the item asks for it, and the space only when text
				// precedes it.
				if (item.showsUri()) {
					if (description.length() > 0) description += " ";
					description += item.getUri();
				}
			}
		}
		else description = "";

		return description.length() == 0 ? "" : getString(R.string.listening_to, description);
	}
	
	/**
	 * Sets the audio track as a ringtone or notification sound on this device.
	 * @param position The position of the item in the list.
	 * @param type The type of sound to set (ringtone, notification or alarm).
	 */
	private void setRingtone(int position, int type) {
		// Checks run in this order: storage mounted, playlist present, item present, not a live
		// stream, then telephony for TYPE_RINGTONE only. The work itself happens in
		// SetRingtoneService. type must be one of the three RingtoneManager constants even on the
		// failure paths, because getTypeName throws for anything else.
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			// External storage available.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setIntent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setIntent);
					}
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the playlist.
	 */
	private void loadPlaylist(long maxAge) {
		// maxAge is in milliseconds; callers pass 24 * 60 * 60 * 1000 = 86,400,000 (one day) or 0.
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The file name must
		// match the one used by savePlaylist and expandPlaylist.
		Intent loadIntent = new Intent("com.Garvalix.CoranRadio.Radio124487.PlaylistManager.action.LOAD", null, this, Radio124487_PlaylistManager.class);
		loadIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124487_playlist.json");
		loadIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	/**
	 * Refreshes the list of files from the adapter.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			// The first call creates the adapter. Later calls hand the new playlist to the
			// existing adapter instead of replacing it.
			if (getListAdapter() == null) setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124487));
			else {
		        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		        if (adapter != null) adapter.setPlaylist(playlist);
			}
			
			// Restore the previous position.
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			// Values come from saveListPosition. With none stored, the list goes to row 0 at
			// offset 0.
			if (state != null) {
				int index = state.getInt("listIndex", 0);
				int top = state.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// If the first load of this playlist then check the player status: track 0 plays when
			// the service is idle, or paused on another playlist.
			if (firstLoad && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || (audioService.isPaused() && !isSamePlaylist)) playTrack(0);
				firstLoad = false;
			}
		}
	}
	
	/**
	 * Sets the playlist mode and optionally displays a Toast if a message is specified.
	 * @param mode The mode to set the playlist.
	 * @param toastMessage The Toast message to display.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
		// The mode goes to both the local playlist and the service's playlist, so a running
		// playback picks it up too.
		if (playlist != null) playlist.setPlaylistMode(mode);
		Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist(): null;
		if (servicePlaylist != null) servicePlaylist.setPlaylistMode(mode);

		SharedPreferences preferences = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stores the enum constant's name, so renaming PlaylistMode constants changes what
				// is stored.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}
	
	/**
	 * Sets the playlist repeat mode and optionally displays a Toast if a message is specified.
	 * @param mode The RepeatMode to set for the playlist.
	 * @param toastMessage The message to display.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		// Same pattern as setPlaylistMode: service, local playlist, then the REPEAT_MODE
		// preference.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.setRepeatMode(mode);
		
		SharedPreferences preferences = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}
	
	/**
	 * Shows a Toast using the specified text.
	 * @param text The text to show.
	 */
	private void showToast(String text) {
		// One Toast is reused, so rapid toggles replace its text instead of stacking several
		// toasts.
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Updates the Play and Pause buttons according to the player state.
	 */
	void updatePlayButtons(boolean isPlaying) {
		// Pause is shown only while the service is playing a playlist that shares tracks with this
		// one. Playback of some other playlist leaves the Play button visible.
		boolean playingThis = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playingThis) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playingThis) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Checks whether a cached copy of the specified URL exists.
	 * @param url The URL of the track.
	 * @return Returns true if the cached file exists.
	 */
	boolean isCached(String url) {
		// Returns false when the cache service is not bound or the URL is null or empty.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}
	
	/**
	 * Sets the time text to the specified value.
	 * @param text
	 */
	void setTimeText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}
	
	/**
	 * Plays the specified track.
	 * @param position The position of the track in the playlist.
	 */
	void playTrack(int position) {
		// The current index is set before the playlist is handed to the service. The adapter must
		// already exist, because position indexes it directly.
		if (playlist != null) playlist.setCurrentIndex(position);
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(playlist);
			this.audioService.refresh();
			this.audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio124487.this, audioService.getClass());
			playIntent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", position);
			startService(playIntent);
			// updateNowPlaying sets the title only while this field is null, so clearing it
			// forces the new track's title to be shown.
			trackTitleView = null;
			
			// Bind to the player service.
			if (!this.serviceBound) {
				// The play intent doubles as the bind intent. bindRequested keeps onStart from
				// binding a second time.
				this.bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				// Already bound, refresh the status right away.
				updateNowPlaying();
			}
		}
	}
	
	/**
	 * Gets the name of the specified ringtone type.
	 * @param type The type of ringtone.
	 * @return Returns a string to use to describe the type in the UI.
	 */
	private String getTypeName(int type) {
		String name;
		// Any value other than the three RingtoneManager types throws IllegalArgumentException.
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
	 * Sets the displayed track title.
	 * @param title Text to display.
	 */
	void setTrackTitle(String title) {
		// Kept so onSaveInstanceState can restore the title after recreation.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}
	
	/**
	 * Builds an empty named playlist and hands it to the manager through a static slot, because
	 * the intent carries only resource ids. The manager fills it from the four resource arrays and
	 * saves it to the JSON file. PLAYLIST_EXPANDED or ERROR later hides the spinner.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.Garvalix.CoranRadio.Radio124487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio124487_PlaylistManager.class);
		Playlist currentPlaylist = new PlaylistBuilder(this).setName("Radio124487/radio_playlist_504414_378700_124487")
																.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
		if (currentPlaylist != null) {
			Radio124487_PlaylistManager.setCurrentPlaylist(currentPlaylist);
			expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124487_track_files);
			expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124487_track_titles);
			expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124487_track_descriptions);
			expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124487_track_types);
			expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124487_playlist.json");
			expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showProgressAction();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	final PlaylistMode getPlaylistMode() {
		// The mode saved by setPlaylistMode; without one, the playlist's or the service's.
		String savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		PlaylistMode mode = (savedMode == null)? null: PlaylistMode.valueOf(savedMode);
		if (mode == null) {
			if (playlist != null) mode = playlist.getPlaylistMode();
			else {
				if (audioService != null) mode = (audioService != null)? audioService.getPlaylistMode(): PlaylistMode.SEQUENTIAL;
				else mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Stores the first visible row and the pixel offset of its top edge, which refreshList
	 * restores. An empty list stores offset 0.
	 */
	private void saveListPosition() {
		int firstVisible = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null)? 0: view.getTop();
		
		// Store the current list position ...
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisible);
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
	 * Guards every UI update driven by the player. It is false while the service is unbound or
	 * playing tracks that are not in this list.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean hasPhoneService() {
		boolean hasPhoneService = false;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Only a device reporting
		// PHONE_TYPE_NONE is refused.
		if (manager == null) hasPhoneService = true;
		else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) hasPhoneService = true;
		return hasPhoneService;
	}
	
	/**
	 * The subject comes from the first source that gives one. First the loaded track title in the
	 * service (the no_track placeholder does not count), plus the URL when the item shows file
	 * names. Next the playlist's current item. Last the station name.
	 */
	private Intent createShareIntent() {
		String shareSubject = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) shareSubject = getString(R.string.listening_to, trackTitle);
			
			AudioItem item = (audioService != null)? audioService.getCurrentItem(): null;
			if (item != null && item.showsUri()) {
				if (shareSubject.length() > 0) shareSubject += " ";
				shareSubject += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem currentItem = playlist.getCurrentItem();
			shareSubject = getItemDescription(currentItem);
		}
		
		if (shareSubject.length() == 0) shareSubject = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareSubject);
		
		return sendIntent;
	}
	
	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then the request is remembered
	 * in progressPending and applied when the menu is built.
	 */
	private void showProgressAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		}
		else this.progressPending = true;
	}
	
	final void hideProgressAction() {
		if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
		this.progressPending = false;
	}
	
	/**
	 * Does nothing unless the service is playing this playlist. A position of -1 shows "0:00". The
	 * position updater is posted once, 1000 ms ahead, only while playing.
	 */
	final void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// If track title has not been set yet then do it now.
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				
				// Display the current position.
				int position = audioService.getPosition();
				if (position != -1) setTimeText(TimeFormat.format(position));
				else setTimeText("0:00");
				
				if (audioService.isPlaying() && timeCurrentView != null) timeCurrentView.postDelayed(timeUpdater, 1000);
			}
			else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Saves the current playlist.
	 */
	final void savePlaylist() {
		// The playlist travels through the manager's static slot, set before startService, because
		// the intent carries only the file name.
		Intent saveIntent = new Intent("com.Garvalix.CoranRadio.Radio124487.PlaylistManager.action.SAVE", null, this, Radio124487_PlaylistManager.class);
		saveIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124487_playlist.json");
		Radio124487_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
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
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Without a playlist, playback starts at track index 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex(): 0);
					playIntent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
					startService(playIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist, Prev and Next go to the service. Otherwise
				// only the local selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE, driven by getPlaylistMode.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentMode = (playlist != null)? playlist.getRepeatMode(): RepeatMode.OFF;
				
				// Determine the next repeat mode based on the current repeat mode.
				switch (currentMode) {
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
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		
		// The item id holds the ListView row set in onCreateContextMenu, and -1 marks items that
		// are not from this list. The group id selects the action. Every listed group counts as
		// handled, even when its feature flag is off.
		int pos = item.getItemId();
		if (pos != -1) {
			pos += positionOffset;
			switch (item.getGroupId()) {
			case 1:
				// Ringtone.
				if (ringtoneEnabled) {
					setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2:
				// Notification sound.
				if (notificationEnabled) {
					setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3:
				// Alarm sound.
				if (alarmEnabled) {
					setRingtone(pos, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			case 4:
				// Share.
				if (shareEnabled) {
					Intent sendIntent = null;
					String shareSubject = "";
					if (playlist != null) {
						AudioItem sharedItem = playlist.getItem(pos);
						if (sharedItem != null) {
							shareSubject = getItemDescription(sharedItem);
							if (shareSubject.length() == 0) shareSubject = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareSubject);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (sendIntent != null) startActivity(sendIntent);
				}
				break;
			
			case 6:
				// Track info.
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(pos);
					if (infoItem != null) {
						infoItem.getType().isLiveStream();
						trackInfoItem = infoItem;
						// Dialog 3 is the progress dialog. Its onPrepareDialog starts the metadata
						// fetch for trackInfoItem.
						showDialog(3);
					}
				}
				break;
			
			case 11:
				// Download to the cache and play.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
						// Calls the cache service directly when bound, otherwise starts it with an
						// intent. AUTOPLAY is true for group 11 and false for group 12.
						if (cacheService != null) {
							cacheService.download(selectedItem.getUri(), false, true);
						}
						else {
							Intent cacheIntent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", selectedItem.getUri());
							cacheIntent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				break;
			
			case 12:
				// Download to the cache without playing.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.getUri(), false, false);
						}
						else {
							Intent cacheIntent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", selectedItem.getUri());
							cacheIntent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			
			case 13:
				// Cancel the download.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) cacheService.cancelDownload(selectedItem.getUri());
				}
				break;
			
			case 19:
				// Delete the cached copy.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.getUri());
						}
						else {
							Intent cacheIntent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", selectedItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
			
			case 14:
				playTrack(pos);
				break;
			
			case 15:
				playTrack(pos);
				break;
				
			case 16:
				// Pause.
				if (audioService != null && playlist != null) {
					boolean isSamePlayList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlayList && playlist.isCurrentIndex(pos)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
				
			case 17:
				// Stop.
				if (audioService != null && playlist != null) {
					boolean isSamePlayList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isSamePlayList && playlist.isCurrentIndex(pos)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			
			case 18:
				// Reset the elapsed time.
				if (audioService != null && playlist != null) {
					boolean isSamePlayList = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the service's current track, the play queue is reset and the cached
					// progress is zeroed. For any other track, only the cached progress is zeroed,
					// which needs the cache service. Rows are redrawn only when something was
					// reset.
					boolean reset = false;
					if (isSamePlayList && playlist.isCurrentIndex(pos)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.resetPosition();
						reset = true;
						if (cacheService != null) cacheService.setProgress(playlist.getItemUri(pos), 0);
					}
					else if (cacheService != null) {
						reset = true;
						cacheService.setProgress(playlist.getItemUri(pos), 0);
					}
					
					if (reset) {
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
				
			default:
				// Returns directly so that unknown groups are not marked handled.
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Sets up the views, the theme and the playlist.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
		// Find and inflate the view stub with the player controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			
			// Load the radio controls layout into the placeholder.
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID means the inflated root keeps the id from radio_controls instead of
			// being renamed.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
			else {
				// Set specific colors that we can't easily set using styles.
				TextView textView = (TextView)inflated.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// If parsing throws IllegalArgumentException, the color from the layout
						// stays.
						textView.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
        // Support button clicks in the radio controls portion of the view.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
				
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		
		// Set the theme based on the preference.
		if (themeId == -1) themeId = ThemeHelper.getThemeId(this);
		
		// Now is the action bar is available we can apply the theme ...
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}
        
        // Get the list view.
        ListView listView = getListView();

        // Register the list for context menus.
        registerForContextMenu(listView);
        
        // True when a track info fetch was in progress or its dialog was showing before
        // recreation. It then forces a load with maximum age 0 instead of one day.
        boolean trackInfoPending = false;
        
	    // Determine whether the dialog box is being shown.
	    if (savedInstanceState != null) {
		    this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    
		    // Check for an in-progress task to get information about the selected item.
		    trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    trackInfoPending = (trackInfoItem != null)? true: this.showingTrackInfo;
		    
		    // Get other information being shown.
		    this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    this.trackInfoLocation = savedInstanceState.getString("TrackInfoDescription");
		    this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    
		    // Restore track title.
		    this.statusText = savedInstanceState.getString("StatusText");
		    if (statusText != null) setTrackTitle(statusText);
		    
		    // Indicate where the app was when the screen was rotated while expanding.
		    this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
		    this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    // Only a fresh creation may start playback automatically in refreshList.
	    this.firstLoad = (savedInstanceState == null);
        
        // Check for an existing copy of the playlist.  If none exists and a playlist task
        // is not already running to load the playlist then start loading it, or build
        // the playlist from the resource arrays.
        if (!Radio124487_PlaylistManager.isLoadingOrExpanding(this)) {
        	// Determine whether this playlist is expandable.
        	this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124487_track_types, R.array.Radio124487_track_files);

	        // When no manager task is running, an expandable playlist is loaded from its JSON
	        // file. Otherwise the playlist is built at once from the resource arrays.
	        if (playlistExpandable) {
	        	this.refreshAvailable = true;
	    		
	    		// Load the playlist.
		    	loadPlaylist(showingTrackInfo || trackInfoPending? 0: 24 * 60 * 60 * 1000);
	        }
	        else {
	        	// Build the playlist from the resource arrays.
	    		Playlist currentPlaylist = new PlaylistBuilder(this).setName("Radio124487/radio_playlist_504414_378700_124487")
	    										.setTracks(this, R.array.Radio124487_track_files, R.array.Radio124487_track_titles, R.array.Radio124487_track_descriptions,  R.array.Radio124487_track_types)
	    										.setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
	    		this.playlist = currentPlaylist;
	    		refreshList(listView);
	        }
        }
        else {
        	// A task is already running and its result arrives through the receiver. The flags are
        	// recomputed here only on a fresh start; after recreation they come from the saved
        	// state.
        	if (savedInstanceState == null) {
        		this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124487_track_types, R.array.Radio124487_track_files);
	        	this.refreshAvailable = this.playlistExpandable;
        	}
	        // Restores the spinner when the activity is recreated during an expansion.
	        if (Radio124487_PlaylistManager.isExpanding(this)) showProgressAction();
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Let the ActivityTracker keep track of what's going on.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
        ActivityTracker.onCreate(this, layout);
        
        // Initialize the activity helper.
        ActivityHelper.init(this);
        
		// Remember the display rotation.
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) this.displayRotation = display.getRotation();
    }
	
	/**
     * Called when the context menu for this view is being built. It is not
     * safe to hold onto the menu after this method returns.
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    // Set the header and then add the menu items.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    // info.position is the raw row. The item id stores that raw row, and the group ids match
	    // the cases in onContextItemSelected. Rows outside the playlist get no menu.
	    int pos = info.position + positionOffset;
	    
	    // Only show the context menu if the playlist has the item.
	    if (playlist != null && playlist.isValidIndex(pos)) {
	    	AudioItem item = playlist.getItem(pos);
	    	if (item != null) {
		    	menu.setHeaderTitle(item.getTitle());
		    	menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
	    	}
	    	else {
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    	}
	    	
	    	// The ringtone entry also requires telephony, matching the check in setRingtone.
	    	if (ringtoneEnabled && hasPhoneService()) menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
	    	if (notificationEnabled) menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
	    	if (alarmEnabled) menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
	    	if (shareEnabled) menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	    }
	}
	
    @Override
    protected Dialog onCreateDialog(final int id) {
    	Dialog dialog = null;
        switch (id) {
        // Ids 0 (initialising playback), 2 (track info) and 3 (fetch progress) are the ones this
        // activity builds itself. Cancelling dialog 3 goes through CancelTaskOnDismissListenerA.
        case 0:
        	// Initializing playback.
        	dialog = DialogFactory.create(this);
        	break;
        	
        case 2:
        	// Track information.
    		LayoutInflater inflater = LayoutInflater.from(this);
    		// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
    		// views.
    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
    		AlertDialog aboutDialog = aboutBuilder.setTitle(R.string.track_info_dialog_title)
    								.setView(trackInfoView)
    								.setPositiveButton(android.R.string.ok, new DialogOkClickListenerA(this))
    								.setOnCancelListener(new DialogCancelListenerA(this))
    								.create();
    		dialog = aboutDialog;
        	break;
        	
        case 3:
        	// Getting track information.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelTaskOnDismissListenerA(this));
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
        
        // Set up the share action if enabled.
		if (shareMenuEnabled) {
			// The share item stays only when shareMenuEnabled; otherwise it is removed from the
			// menu.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        // Add default options.
		inflater.inflate(R.menu.default_options_menu, menu);
        
		// Remove the refresh option if this playlist does not have a corresponding file resource array containing the list of files.
		if (refreshAvailable) {
	        // Without a refresh item, refreshMenuItem stays null, so showProgressAction only
	        // records the pending state.
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (progressPending) showProgressAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

       	return super.onCreateOptionsMenu(menu);
	}

	/**
     * Releases the references held by the activity.
     */
	@Override
	protected void onDestroy() {
	    // Cancels any running track info fetch and drops references to the service and the album
	    // art view.
	    ActivityTracker.onDestroy(this);
	    super.onDestroy();
	    
	    AudioService service = audioService;
	    
	    // Cancel any running track info task.
	    if (this.infoTask != null) {
	        this.infoTask.cancel(true);
	        this.infoTask = null;
	    }
	    trackInfoItem = null;
	    
	    // Release the service reference.
		this.audioService = null;
		
	    // Clean up the album art placeholder.
	    if (this.albumArtView != null) {
	        this.albumArtView.setImageDrawable(null);
	        this.albumArtView.setBackgroundDrawable(null);
	        this.albumArtView = null;
	    }
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative playlist positions are ignored, but the click still reaches super.
		int pos = position + positionOffset;
		if (pos >= 0) {
			playTrack(pos);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
		case R.id.stop:
	        if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
            handled = true;
        	break;
    	
	    case R.id.refresh:
	        // The position is saved first so the refreshList run after the expansion can restore
	        // it.
	        saveListPosition();
	        expandPlaylist();
	    	handled = true;
	    	break;
	    	
		case R.id.share:
            startActivity(createShareIntent());
            handled = true;
			break;
		
		// handled stays false for the shuffle items, so ThemeHelper and super also see them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;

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
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) getListView().setSelection(playlist.getCurrentIndex() - positionOffset);
			else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
        
        // The order is this activity's items, then the theme items, then the default handling.
        if (!handled) handled = ThemeHelper.handleOptionsItem(this, item);
        if (!handled) handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		
		// Store the current list position ...
		saveListPosition();
		
	    // Reset on every pause; onRetainNonConfigurationInstance sets it again.
	    this.retainingConfig = false;
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// Dialog 2 is filled from the trackInfo* fields. Each optional field hides its heading,
    	// line and text together when it is empty.
    	if (id == 2) {
	    	// Set the message of the dialog when showing it based on the currently marked track.
		    if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) titleText.setText(trackInfoTitle);
					else titleText.setText(getString(R.string.track_has_no_title));
				}
				
				View headerText = trackInfoView.findViewById(R.id.artist_heading);
				View headerLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (headerText != null) headerText.setVisibility(View.VISIBLE);
					if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerText != null) headerText.setVisibility(View.GONE);
					if (headerLine != null) headerLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				
				headerText = trackInfoView.findViewById(R.id.album_heading);
				headerLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (headerText != null) headerText.setVisibility(View.VISIBLE);
					if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerText != null) headerText.setVisibility(View.GONE);
					if (headerLine != null) headerLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				
				headerText = trackInfoView.findViewById(R.id.year_heading);
				headerLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (headerText != null) headerText.setVisibility(View.VISIBLE);
					if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerText != null) headerText.setVisibility(View.GONE);
					if (headerLine != null) headerLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				
				headerText = trackInfoView.findViewById(R.id.shoutcast_heading);
				headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (headerText != null) headerText.setVisibility(View.VISIBLE);
					if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerText != null) headerText.setVisibility(View.GONE);
					if (headerLine != null) headerLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				
				headerText = trackInfoView.findViewById(R.id.description_heading);
				headerLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoLocation != null && this.trackInfoLocation.length() > 0) {
					if (headerText != null) headerText.setVisibility(View.VISIBLE);
					if (headerLine != null) headerLine.setVisibility(View.VISIBLE);
					if (descText != null) {
						descText.setText(this.trackInfoLocation);
						descText.setVisibility(View.VISIBLE);
						
				        // Scroll to restore previous scroll position.
				        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				        // Posted so the scroll runs after the dialog's views have been laid out.
				        if (scrollView != null) {
				        	// Restore the scroll position.
							scrollView.post(new ScrollToPositionRunnableA(this, scrollView));
				        }
					}
				}
				else {
					if (headerText != null) headerText.setVisibility(View.GONE);
					if (headerLine != null) headerLine.setVisibility(View.GONE);
					if (descText != null) descText.setVisibility(View.GONE);
				}
		    }
    	}
    	else if (id == 3) {
    		// Dialog 3 picks a task by source: live streams use LiveInfoTask on the URL, assets
    		// use AssetInfoTask on a file descriptor, and anything else uses RemoteInfoTask.
    		// infoTask is kept so onDestroy can cancel it. With no item, an error runnable is
    		// posted instead.
    		final AudioItem item = trackInfoItem;
    		if (item != null) {
    			if (item.getType().isLiveStream()) {
        			// Fetch the shoutcast metadata for this live stream.
    				trackInfoItem = item;
        			MetadataListenerAlt callback = new MetadataListenerAlt(this, item);
        			LiveInfoTask task = new LiveInfoTask(callback);
        			this.infoTask = task;
        			task.execute(new String[] {item.getUri()});
    			}
    			else {
        			// Read the metadata of the track.
    				trackInfoItem = item;
        			TrackMetadataCallbackA callback = new TrackMetadataCallbackA(this, item);
        			if (item.isAsset()) {
        				// Track info for asset file ...
            			AssetInfoTask task = new AssetInfoTask(callback);
            			this.infoTask = task;
            			try {
            				String assetPath = item.getUri();
            				String playlistFolder = (playlist != null) ? playlist.getFolder() : null;
            				// The asset path is prefixed by the playlist folder when that is
            				// non-empty. For example, folder "f" and URL "a.mp3" give "f/a.mp3".
            				// No playlist yet gives no folder.
            				if (playlistFolder != null && !"".equals(playlistFolder)) assetPath = playlistFolder + "/" + assetPath;
            				AssetFileDescriptor fd = getAssets().openFd(assetPath);
            				task.execute(fd);
            			}
            			catch (IOException e) {
            				// On failure, the task and item are cleared so a saved state does not
            				// resume the fetch.
            				e.printStackTrace();
            				this.infoTask = null;
            				trackInfoItem = null;
            	        	// Schedule the callback to run after this activity has started.  This is done
            	        	// to ensure any dialog being requested will popup properly.
            	        	if (handler != null) handler.post(new TrackStartRunnableA(this, item));
            			}
        			}
        			else {
        				// Network track ...
	        			// Update the dialog with information from the file.
        				RemoteInfoTask task = new RemoteInfoTask(callback);
        				this.infoTask = task;
	        			task.execute(new String[] {item.getUri()});
        			}
    			}
    		}
    		else {
	        	// Schedule the callback to run after this activity has started.  This is done
	        	// to ensure any dialog being requested will popup properly.
	        	if (handler != null) handler.post(new TrackInfoErrorRunnableA(this));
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
    	
        // If this is an expandable playlist then expand or load the playlist right away.
        if (playlistExpandable) {
    		// After a restart, an expanded playlist is expanded again, and a saved one is reloaded
    		// if it is at most one day old.
    		ActivityTracker.onRestart();
    		
    		PlaylistStatus status = Radio124487_PlaylistManager.readStatus(this);
    		if (status == PlaylistStatus.EXPANDED) expandPlaylist();
    		else if (status == PlaylistStatus.SAVED) {
    			// Load the saved playlist with a maximum age of one day.
    	        loadPlaylist(24 * 60 * 60 * 1000);
    		}
        }
    }

	/**
	 * The list state is kept until onResume applies it.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Restore the saved file position.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Restore the list position.
		if (listState != null) {
			// Cleared after use so later resumes do not jump back to an old position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}

	@Override
    public Object onRetainNonConfigurationInstance() {
	    // Marks that the instance is being kept across a configuration change; onPause clears it.
	    this.retainingConfig = true;
	    
	    return super.onRetainNonConfigurationInstance();
	}

	/**
     * Saves the list position and the track information state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save the current position of the list view
        listState = getListView().onSaveInstanceState();
        // The state is also kept in listState for onResume.
        outState.putParcelable("listState", listState);
        
	    // Saved only while a fetch is running; its presence on restore marks the fetch as pending.
	    if (trackInfoItem != null) {
	    	outState.putParcelable("GettingTrackInfo", trackInfoItem);
	    }
	    
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    
	    // Save the position of the scroll the track information view.
	    if (showingTrackInfo && trackInfoView != null) {
	    	// The scroll offset is read only while the dialog shows. Otherwise the key is absent
	    	// and restores as 0.
	    	View view = trackInfoView.findViewById(R.id.scrollview);
	    	if (view != null) {
	    		trackInfoScrollY = view.getScrollY();
	    		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
	    }
	    
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoLocation);
	    
	    // Store whether the menu options being shown are for showing a progress bar.
	    outState.putBoolean("StartProgressWhenActionReady", progressPending);
	    
	    outState.putBoolean("NeedRefreshAction", refreshAvailable);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    
	    outState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();
	
		ActivityTracker.onStart(this);
		
		// Now is the action bar is available we can apply the theme ...
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.updateActionBar(actionBar, themeId);
		
		this.playbackType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the player service if not already bound or a bind request is pending.
		if (!this.serviceBound && !this.bindRequested) {
			// Binds with the START action. The flag blocks a second bind until onStop clears it.
			this.bindRequested = true;
			Intent bindIntent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service; serviceStarted blocks a second bind until onStop unbinds.
		if (!this.serviceStarted) {
			this.serviceStarted = true;
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Create the Player receiver if needed.
		if (this.audioServiceReceiver == null) {
			// Each receiver is created only when null. onStop unregisters it and nulls it, so
			// every start and stop pair registers it once.
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Radio124487$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) registerReceiver(this.audioServiceReceiver, filter);
		}
		
		// Create the SetRingtoneReceiver if needed.
		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Radio124487$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) registerReceiver(this.ringtoneReceiver, filter);
		}
		
		// Create the PlaylistManagerReceiver if needed.
		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.Radio124487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124487.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
            this.playlistReceiver = new Radio124487$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) registerReceiver(this.playlistReceiver, filter);
		}
		
		// May do nothing if the bind has not completed yet.
		updateNowPlaying();
	}

	/**
	 * A save is skipped while the manager is already saving or expanding. Unbinding happens only
	 * when bound, and both binding flags are cleared together so the next onStart binds again.
	 */
	@Override
	protected void onStop() {
	    super.onStop();
	    
	    // Save playlist if not saving or expanding.
	    if (playlistExpandable && !Radio124487_PlaylistManager.isSavingOrExpanding(this)) {
	    	savePlaylist();
	    }
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		
		if (this.serviceStarted) {
			unbindService(this.cacheConnection);
			this.serviceStarted = false;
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
		
		// Clear specific references.
		this.trackTitleView = null;
	    // Nulled so later lookups find the views again by id.
	    this.seekBar = null;
	    
	    // Hide any action in the progress bar (if showing).
		hideProgressAction();
		
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
