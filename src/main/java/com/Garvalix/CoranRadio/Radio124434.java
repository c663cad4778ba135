/*
 * Shows one radio station's playlist in a list and controls playback of it through a bound
 * AudioService, with downloads handled by a bound AudioCacheService. The playlist is either built
 * at once from resource arrays or, when its track types require it, loaded or expanded by
 * Radio124434_PlaylistManager. PlaylistManagerReceiver then installs the result, hands it to the
 * service and redraws the list. onStart binds both services and registers three broadcast
 * receivers, and onStop undoes all of it. The fields playlist and audioService are shared by the
 * activity, its receivers and the click, menu and dialog handlers, so most paths check both for
 * null before use.
 */
package com.Garvalix.CoranRadio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
 * List activity that also handles clicks on the play, pause, stop, previous, next, shuffle and
 * repeat controls through onClick.
 */
public class Radio124434 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean	defaultEnabled	= true;

	/**
	 * True when the resource track types make the playlist expandable. The playlist then comes
	 * from the playlist manager rather than being built in onCreate. The flag is saved and
	 * restored with the instance state.
	 */
	private boolean			playlistExpandable;

	/**
	 * Set only when onCreate runs without saved state. refreshList uses it once to decide whether
	 * to start track 0, then clears it.
	 */
	boolean					firstLoad;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean			retaining;
	/**
	 * List scroll state taken in onSaveInstanceState and read back in onRestoreInstanceState.
	 * onResume applies it once and then drops it.
	 */
	private Parcelable		listState;

	/**
	 * Action bar refresh item. It is non-null only after onCreateOptionsMenu has run with
	 * needRefreshAction set.
	 */
	private MenuItem		refreshItem;
	/**
	 * Remembers a showProgress call made before refreshItem existed, so that onCreateOptionsMenu
	 * can start the spinner later.
	 */
	private boolean			startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
	 * playlists.
	 */
	private boolean			needRefreshAction;

	/**
	 * -1 means no theme has been looked up yet. onCreate fills it from ThemeHelper.
	 */
	int		themeId			= -1;
	private static ThemeResolver themeResolver	= new ThemeResolver();

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType		playerType		= PlayerType.STREAM;

	/**
	 * The playlist shown by the list adapter and handed to the service. It stays null until it is
	 * built in onCreate or arrives through PlaylistManagerReceiver.
	 */
	Playlist				playlist;
	AsyncLoadTask			loaderTask;

	AudioService			audioService;
	boolean					serviceReady;
	AudioCacheService		audioCacheService;
	/**
	 * serviceBound and bindRequested track the playback binding. bindRequested is set whenever
	 * bindService is called, so no second bind starts while one is pending. onStop unbinds if
	 * either flag is set and then clears both.
	 */
	boolean					serviceBound	= false;
	private boolean			bindRequested	= false;
	/**
	 * Both connections receive this activity so they can report back to it.
	 */
	private ServiceConnection	playbackConnection	= new PlaybackServiceConnectionAlt(this);
	private ServiceConnection	cacheConnection		= new CacheServiceConnectionAlt(this);

	/**
	 * Makes the elapsed time blink while playback is paused. The Paused broadcast starts the
	 * blinking and stopTimeBlinking ends it.
	 */
	ProgressTimer			progressTimer	= new ProgressTimer(new VisibilityToggleTaskAlt(this));
	/**
	 * Posted on the time view one second after each updateNowPlaying while the service is playing.
	 */
	Runnable				positionUpdater	= new ProgressUpdateTaskAlt(this);

	/**
	 * These three default to false, so the ringtone, notification and alarm entries are left out
	 * of the context menu. Their handlers also do nothing unless a flag is set.
	 */
	private boolean			ringtoneAllowed		= false;
	private boolean			notificationAllowed	= false;
	private boolean			alarmAllowed		= false;

	/**
	 * shareAllowed gates the Share entry in the context menu. shareEnabled decides whether the
	 * action bar keeps its share item.
	 */
	private boolean			shareAllowed	= true;
	private boolean			shareEnabled	= false;

	boolean					pendingUpdate	= false;

	/**
	 * True while the track info dialog is showing. It is saved in the instance state, and it makes
	 * onCreate ask for a fresh playlist load.
	 */
	boolean					showingTrackInfo;
	private View			trackInfoView;
	/**
	 * Values shown by dialog 2. They are saved with the instance state so a recreated activity can
	 * show them again.
	 */
	String					trackInfoTitle;
	String					trackInfoArtist;
	String					trackInfoAlbum;
	String					trackInfoYear;
	String					trackInfoShoutcast;
	String					trackInfoDescription;
	/**
	 * Vertical scroll position of the info dialog, captured in onSaveInstanceState and restored in
	 * onCreate.
	 */
	int						trackInfoScrollY;
	/**
	 * Last text given to setTrackTitle. It is restored into the title view in onCreate.
	 */
	String					statusText;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), and a non-null value after
	 * recreation means a fetch was in progress.
	 */
	AudioItem				pendingItem;
	/**
	 * Running info fetch, cancelled in onDestroy.
	 */
	TrackInfoTask			infoTask;

	/**
	 * Added to list positions to get playlist indices, and subtracted again when selecting a list
	 * row from a playlist index.
	 */
	private int				indexOffset;

	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast			toast			= null;

	/**
	 * Posts info-fetch failures and error toasts back onto the main thread.
	 */
	private final Handler	handler			= new Handler();

	/**
	 * Cancelled and dropped in onStop.
	 */
	private Radio124434CacheStateTask	playlistRefreshTask;

	/**
	 * Each receiver is created and registered in onStart only when null, and unregistered and
	 * nulled in onStop. This keeps each one registered once per started period.
	 */
	private AudioServiceReceiver	audioServiceReceiver;
	private SetRingtoneReceiver		setRingtoneReceiver;
	private PlaylistManagerReceiver	playlistManagerReceiver;
	
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int 				rotation		= -1;

	/**
	 * Builds the "listening to" text. For example, title "Song", artist "Artist" and album "Album"
	 * give "Song (Artist, Album)". With no title the URI is used alone; with a description the URI
	 * is added after a space. A null item yields an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String trackString = "";
		if (item != null) {
			trackString = item.getTitle();
			if (trackString == null || trackString.length() <= 0) {
				String uri = item.getUri();
				if (uri == null || uri.length() <= 0) {
					trackString = "";
				} else {
					trackString = item.getUri();
				}
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackString += " (";
					if (hasArtist) {
						trackString += artist;
						if (hasAlbum) trackString += ", " + album;
						if (hasYear) trackString += ", " + year;
					} else if (hasAlbum) {
						trackString += album;
						if (hasYear) trackString += ", " + year;
					} else if (hasYear) {
						trackString += year;
					}
					trackString += ")";
				}
				// The URI is appended only when the item reports that it shows its URI. This
				// happens even when artist, album and year are all empty.
				if (item.showsUri()) {
					if (trackString.length() > 0) trackString += " ";
					trackString = trackString + item.getUri();
				}
			}
		}
		// Wraps the description in the listening_to format string. An empty description stays
		// empty, so callers can substitute the station name.
		return trackString.length() == 0 ? "" : getString(R.string.listening_to, trackString);
	}
	
	/**
	 * Asks SetRingtoneService to install a playlist item as a ringtone, notification or alarm
	 * sound. Each failed check shows a long toast: no external storage, no playlist, an invalid
	 * index, a live stream, or a ringtone on a device without telephony. type must be one of the
	 * three RingtoneManager constants, because getSoundName throws for any other value. The
	 * outcome arrives later through SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null)
				{
					if (audioItem.getType().isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundName(type));
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						// Only ringtones need a phone. Notification and alarm types pass straight
						// on to the service intent.
						switch (type) {
						case RingtoneManager.TYPE_RINGTONE:
							if (!isPhoneAvailable()) {
								String message = getString(R.string.unable_to_set_ringtone_on_wifi);
								Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
								toast.show();
								return;
							}
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", audioItem);
						// The folder lets the service find asset files stored under the playlist's
						// folder.
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				String message = getString(R.string.error_no_playlist);
				Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			String soundName = getSoundName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, soundName);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	final PlaylistMode getPlaylistMode()
	{
		// The order saved by setPlaylistMode; without one, the playlist's or the service's.
		String savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// valueOf throws IllegalArgumentException for a string that is not a PlaylistMode name.
		// setPlaylistMode stores mode.name(), so its own values read back cleanly.
		PlaylistMode mode = (savedMode == null) ? null : PlaylistMode.valueOf(savedMode);
		if (mode == null)
		{
			if (playlist != null) mode = playlist.getPlaylistMode();
			else if (audioService != null) mode = audioService.getPlaylistMode();
			else mode = PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillisecs along to
	 * it. The outcome comes back as PLAYLIST_LOADED, which installs the playlist, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs)
	{
		Intent launchIntent = new Intent("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.action.LOAD", null, this, Radio124434_PlaylistManager.class);
		launchIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124434_playlist.json");
		launchIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(launchIntent);
	}

	/**
	 * Shows the playlist in the list. The first call creates the adapter, and later calls only
	 * swap the playlist into it. Afterwards it restores the scroll position saved by
	 * savePreferences and, once, may start playback. A null list does nothing.
	 */
	private void refreshList(ListView list)
	{
		// Refresh the list view
		if (list != null)
		{
			if (this.getListAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124434);
				this.setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
	
			// Now that we've set the playlist into the adapter, it's safe to restore the scroll position.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Defaults of 0 put the list at its top when no position has been saved.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}
	
			// Select the current track if the playlist we just loaded matches the one loaded into the service
			if (firstLoad && playlist != null && audioService != null)
			{
				// matches is true when the service already holds this playlist. For example, if
				// the service is paused on another station's playlist, track 0 of this one starts.
				boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts at track 0 when the service is idle, or when it is paused on a
				// playlist other than this one.
				if (audioService.isIdle() || (audioService.isPaused() && !matches))
				{
					playTrack(0);
				}
				firstLoad = false;
			}
		}
	}

	// Whether the item with the given URI has already been downloaded to the cache
	boolean isCached(String uri)
	{
		// The file path comes from the cache service. While that service is not bound, every item
		// counts as not cached.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the new playlist to the service, keeping the service's current track and player state
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service playlist differs from the activity's current one, the handover
				// goes ahead only if the new playlist is the same one the service holds. Otherwise
				// the method returns and the service keeps its unrelated playlist.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index can be trusted only if it points, in the new
					// playlist, at the item the service is playing. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by URI, and the index ends at -1 when
					// neither lookup finds it.
					if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.getUri());
						}
						else index = -1;
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// Copying the service's state lets the list rows show the right play state for the
				// current item.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// When the service had no playlist, the new one is handed over with its own index and
			// state unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	// Stops the time blinking and shows the elapsed time steadily
	private void stopTimeBlinking()
	{
		// Does nothing until the time view has been looked up, which happens in setTimeText.
		if (progressTimer != null && timeCurrentView != null)
		{
			progressTimer.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
    
    /** Writes the current state of the playlist to persistent storage
	 */
	final void savePlaylist() {
		Intent launchIntent = new Intent("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.action.SAVE", null, this, Radio124434_PlaylistManager.class);
		launchIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124434_playlist.json");
		// The manager reads the playlist from this static slot rather than from the intent, so it
		// must be set before startService.
		Radio124434_PlaylistManager.setCurrentPlaylist(playlist);
		startService(launchIntent);
	}
	
	/**
	 * Applies the mode to both the activity's playlist and the service's, so the next advance
	 * follows it. The mode is also stored under PLAYLIST_MODE, where getPlaylistMode reads it back
	 * first. A null or empty toastText shows nothing.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
		}
    	SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
        		editor.putString("PLAYLIST_MODE", mode.name());
        		editor.commit();
            }
        }
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * Sets the repeat mode on the service and on the activity's playlist, and stores it under
	 * REPEAT_MODE in the same shared preferences file.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.setRepeatMode(mode);
    	SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
        		editor.putString("REPEAT_MODE", mode.name());
        		editor.commit();
            }
        }
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	/**
	 * Null or empty messages are ignored. Otherwise the shared Toast is created on first use and
	 * its text replaced.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Shows the pause button only while the service is playing this activity's playlist, and the
	 * play button otherwise. The two are never visible together. Buttons are looked up on first
	 * use.
	 */
	private void updatePlayPause(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Makes index current, hands the whole playlist to the service and sends a play intent
	 * carrying that index. It returns early when the adapter has no item there or the service is
	 * not bound.
	 */
	void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
		if (audioItem == null) return;
		if (audioService == null) return;
		audioService.setPlaylist(playlist);
		audioService.refresh();	// reset the player to the default state, ready to play this item
		// Auto resume is turned off because the user picked the track explicitly.
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", index);
		startService(intent);
		// Clearing the cached title view makes updateNowPlaying fetch the title of the new track.
		trackTitleView = null;
		// The bind reuses the play intent. A later connection then updates the screen, while an
		// existing binding is updated at once.
		if (!serviceBound)
		{
			bindRequested = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else updateNowPlaying();
	}
	
	/**
	 * True only when the service holds the same playlist as this activity. Broadcast handling, the
	 * play/pause buttons and the previous/next controls all depend on this check.
	 */
	final boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before the superclass finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * The menu item id is the list position that onCreateContextMenu recorded, and indexOffset
	 * turns it into a playlist index. The group id selects the action; for example, group 6 at
	 * position 4 shows info for playlist item 4. A known group returns true, an unknown one goes
	 * to the superclass, and an id of -1 is passed on unchanged.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean retval = false;
		int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1) {
			menuItemIndex += indexOffset;
			int groupId = item.getGroupId();
			switch (groupId)
			{
			case 1: // Set as ringtone
				if (ringtoneAllowed) setAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // Set as notification sound
				if (notificationAllowed) setAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // Set as alarm
				if (alarmAllowed) setAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			case 4: // Share
				if (shareAllowed)
				{	
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							String trackString = describeTrack(audioItem);
							// With nothing to describe, the share text falls back to the station
							// name.
							if (trackString.length() == 0) trackString = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackString);
						}
						else
						{
							String message = getString(R.string.error_could_not_get_selected_item);
							Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						String message = getString(R.string.error_no_playlist);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
					if (intent != null) startActivity(intent);
				}
				break;
			case 6: // Info
				if (playlist != null)
				{
					// Get info for the selected location
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null)
					{
						audioItem.getType().isLiveStream();
						// onPrepareDialog for dialog 3 starts the fetch for pendingItem, so it
						// must be set before showDialog.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// The last download argument is the autoplay flag. Without a bound cache service, the
			// same request is sent as a DOWNLOAD intent, which starts that service.
			case 11: // Download to cache and play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null && audioItem.isCacheable() && !(audioItem.getType().isLiveStream()))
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
				break;
			case 12: // Download to cache
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null && audioItem.isCacheable() && !(audioItem.getType().isLiveStream()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.getUri(), false, false);
						}
						else
						{
							// Ask the cache service to do the download
							Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service. Without it, nothing happens.
			case 13: // Cancel download
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				break;
			case 14: // Play now
				playTrack(menuItemIndex);
				break;
			// Groups 14 and 15 both start the chosen track.
			case 15: // Play now
				playTrack(menuItemIndex);
				break;
			case 16: // Pause
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.refresh();	// reset the player to the default state
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
				{
					audioService.refresh();	// reset the player to the default state
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the saved progress of the item to 0. When the item is the one the service is
			// on, the service position is also reset. The list is redrawn only if something
			// changed.
			case 18: // Stop and forget
				if (audioService != null && playlist != null)
				{
					boolean needRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
					{
						audioService.refresh();	// reset the player to the default state
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (audioCacheService != null) audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
						needRefresh = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
						needRefresh = true;
					}
					if (needRefresh)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // Delete
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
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
			default:
				return super.onContextItemSelected(item);
			}
			retval = true;
		}
		else retval = super.onContextItemSelected(item);
		return retval;
	}
	
	/**
	 * Builds the screen, wires the controls and restores track-info state, then decides where the
	 * playlist comes from. If the playlist manager is idle, an expandable playlist is requested
	 * from it and a plain one is built from the resource arrays and shown at once. If the manager
	 * is already loading or expanding, no new request is made, and its result arrives through the
	 * receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID means the inflated controls keep the id given in radio_controls
			// instead of taking a new one from the stub.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView != null)
			{
				TextView trackTitle = (TextView)controlsView.findViewById(R.id.track_title);
				if (trackTitle != null)
				{
					try
					{
						// A string parseColor rejects throws IllegalArgumentException. The title
						// then keeps its layout color.
						trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException x) {}
				}
			}
			else controlsStub.setVisibility(View.GONE);
		}
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		if (themeId == -1) themeId = ThemeHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
			ThemeHelper.applyTheme(this, actionBar, themeId);
		}

		ListView list = getListView();
		registerForContextMenu(list);
		
		boolean trackInfoLoading = false;
		if (savedInstanceState != null)
		{
			// Restore pending item data
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means an info fetch was interrupted. That makes the playlist
			// load below use a maximum age of 0.
			if (pendingItem != null) trackInfoLoading = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start, not a recreation, may auto-start track 0 in refreshList.
		firstLoad = savedInstanceState == null;
		if (!Radio124434_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Set up playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio124434_track_types, R.array.Radio124434_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 0 while track info is showing or loading. Otherwise it is one
				// day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				requestPlaylistLoad(showingTrackInfo || trackInfoLoading ? 0 : 24 * 60 * 60 * 1000);
			}
			else
			{
				playlist = new PlaylistBuilder(this).setName("Radio124434/radio_playlist_504414_378700_124434")
													.setTracks(this, R.array.Radio124434_track_files,
																		R.array.Radio124434_track_titles,
																		R.array.Radio124434_track_descriptions,
																		R.array.Radio124434_track_types)
													.setSource(PlaylistSource.AUTOMATIC)
													.setPlaylistMode(getPlaylistMode())
													.setRepeatMode(RepeatMode.OFF)
													.setOwner(this.getClass().getName())
													.build();
				// Show the list
				refreshList(list);
			}
		}
		else
		{
			// A recreated activity already has these flags from the bundle, so they are worked out
			// again only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio124434_track_types, R.array.Radio124434_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown only while the manager is expanding, not while it loads.
			if (Radio124434_PlaylistManager.isExpanding(this)) showProgress();
		}

		// Routes the volume keys to the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ActivityHelper.init(this);
		
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) 
        {
            rotation = display.getRotation();
        }
	}

	/**
	 * Adds entries for one list row. Each item id is the raw list position, because
	 * onContextItemSelected adds indexOffset itself. Rows outside the playlist get no entries. The
	 * ringtone entry also needs a phone.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int index = info.position + indexOffset;

		if (playlist == null || !playlist.isValidIndex(index)) return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.getTitle());
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && isPhoneAvailable()) menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed) menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed) menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) menu.add(4, info.position, 0, R.string.audio_context_menu_share);
	}
	
	/**
	 * Managed dialogs are created once per id and reused. onPrepareDialog fills them in on every
	 * show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch(id)
		{
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2: // Track info
			LayoutInflater factory = LayoutInflater.from(this);
			// The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
			// reads its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogDismissClickListener(this))
						.setOnCancelListener(new DialogCancelListenerAlt(this))
						.create();
			break;
		case 3: // Loading track info
			ProgressDialog progressDlg = new ProgressDialog(this);
			dialog = progressDlg;
			progressDlg.setMessage(getString(R.string.getting_track_info));
			progressDlg.setIndeterminate(true);
			// Cancelling the progress dialog goes to CancelLoadingDialogListener with this
			// activity.
			progressDlg.setOnCancelListener(new CancelLoadingDialogListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * The share provider gets its text from createShareIntent at the time the menu is built. The
	 * refresh item stays only when needRefreshAction is set. If a spinner was requested before the
	 * item existed, it starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				if (provider != null)
				{
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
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
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any info fetch and drops the service reference and the artwork drawables.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (artView != null)
		{
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}
	}

	/**
	 * Handles the control buttons. Play sends the playlist's current index, or 0 when there is no
	 * playlist. Previous and next go to the service while it plays this playlist. Otherwise they
	 * only move the playlist's current index and redraw the list, or show an error when there is
	 * no playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();	// reset the player to the default state
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				// Player type 3 is the same value onStart sends when binding the service.
				intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			if (this.isPlayingPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				android.widget.Toast toast = android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}
		else if (id == R.id.next)
		{
			if (this.isPlayingPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.moveToNext(AdvanceReason.MANUAL);
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				android.widget.Toast toast = android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}
		else if (id == R.id.indicator_shuffle_box)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, using the same mode source that
			// getPlaylistMode reads.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
			{
				setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat_box)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
			// counts as OFF, so the first tap selects ONE_TRACK.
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
			}
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		int index = position + indexOffset;
		// A position that turns into a negative index is ignored.
		if (index >= 0) playTrack(index);
		super.onListItemClick(listView, view, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved first, because the expanded playlist is later shown
			// through refreshList, which restores that position.
			savePreferences();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		// The shuffle items leave handled false, so the item is still offered to ThemeHelper and
		// then to the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			};
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			};
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			};
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
				// The service keeps the index of the track it plays in the shared playlist.
				int index = playlist.getCurrentIndex();
				if (playlist.isValidIndex(index)) {
					// The list row is the playlist index minus indexOffset, the reverse of the
					// mapping in onListItemClick.
					getListView().setSelection(index - indexOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		if (handled || ThemeHelper.handleOptionsItem(this, item))
		{
			handled = true;
		}
		else handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Saves the list position on every pause, so refreshList can restore it later.
	 */
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);

		super.onPause();

		savePreferences();
		retaining = false;
	}
	
	/**
	 * Dialog 2 is filled from the trackInfo fields. For artist, album, year, shoutcast and
	 * description, an empty value hides the heading, separator and text together. Dialog 3 starts
	 * the fetch that matches pendingItem: live streams, assets and other URIs each use their own
	 * task. The callbacks receive this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) titleText.setText(getString(R.string.track_has_no_title));
					else titleText.setText(trackInfoTitle);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				else 
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				else 
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				else 
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				else 
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				else 
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has laid out its
							// text. Otherwise the saved offset would be applied to an unmeasured
							// view.
							scrollView.post(new ScrollToPositionRunnable(this, scrollView));
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.getType().isLiveStream())
				{
					pendingItem = audioItem;
					MetadataCallbackAlt callback = new MetadataCallbackAlt(this, audioItem);
					LiveInfoTask liveTask = new LiveInfoTask(callback);
					infoTask = liveTask;
					liveTask.execute(audioItem.getUri());
				}
				else
				{
					pendingItem = audioItem;
					TrackInfoCallbackAlt callback = new TrackInfoCallbackAlt(this, audioItem);
					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try
						{
							String uri = audioItem.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// Asset URIs are relative to the playlist folder when one is set. For
							// example, folder "audio" and URI "a.mp3" open "audio/a.mp3". No playlist
							// yet gives no folder.
							if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
							assetTask.execute(getAssets().openFd(uri));
						}
						catch (IOException x)
						{
							x.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) handler.post(new TrackInfoUpdateTaskAlt(this, audioItem));
						}
					}
					else
					{
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						remoteTask.execute(audioItem.getUri());
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item there is nothing to fetch, so an error toast task is
				// posted.
				handler.post(new TrackInfoErrorToastTaskAlt(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On return to an expandable playlist, the manager's stored status picks the next step.
	 * EXPANDED expands the playlist again, and SAVED reloads it with a one-day maximum age. Any
	 * other status starts nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			ActivityTracker.onRestart();
			PlaylistStatus playlistStatus = Radio124434_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null)
		{
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The flag is set before the superclass builds the object it returns. onPause clears it.
		retaining = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys written here must match those read in onCreate and onRestoreInstanceState. The
	 * dialog scroll offset is captured only while the info dialog is showing and its scroll view
	 * exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent unless a binding exists or is pending, then
	 * binds the cache service. It registers receivers for service state, ringtone results and
	 * playlist manager results. Finally it refreshes the now-playing display for any service state
	 * already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityTracker.onStart(this);

		ThemeHelper.updateActionBar(this.getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			
			Intent intent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// serviceReady is the cache binding's flag: set here and by the connection, cleared in onStop.
		if (!serviceReady)
		{
			serviceReady = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
			filter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
		}

		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the refresh task, unbinds both services and unregisters the receivers. Cached title
	 * and seek bar views are dropped so they are looked up again after the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio124434_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		
		if (playlistRefreshTask != null)
		{
			playlistRefreshTask.cancel(true);
			playlistRefreshTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (serviceReady)
		{
			unbindService(cacheConnection);
			serviceReady = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Stop the refresh animation if it's running
		hideProgress();

		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}

	/**
	 * Only a reported phone type of PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager
	 * counts as available.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			return false;
		}
		return true;
	}

	/**
	 * Builds the share text from the service's now-playing text plus its URI, if the item shows
	 * one. Text equal to the no_track string is skipped. Without a service track, the playlist's
	 * current item is described. If all of these give nothing, the station name is used.
	 */
	private Intent createShareIntent()
	{
		String message = "";
		if (audioService != null && audioService.hasCurrentTrack())
		{
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
			{
				message = getString(R.string.listening_to, trackTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.showsUri())
			{
				if (message.length() > 0) message += " ";
				message += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			message = describeTrack(playlist.getCurrentItem());
		}
		if (message.length() == 0) message = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		return intent;
	}
	
	/**
	 * Starts the spinner on the refresh item if it exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu can start it later.
	 */
	private void showProgress()
	{
		if (this.refreshItem != null)
		{
			this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears any spinner request that the menu has not yet applied.
	 */
	final void hideProgress()
	{
		if (this.refreshItem != null)
		{
			this.refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Gives the display name for a RingtoneManager type. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundName(int type)
	{
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: result = getString(R.string.ringtone); break;
		case RingtoneManager.TYPE_NOTIFICATION: result = getString(R.string.notification_sound); break;
		case RingtoneManager.TYPE_ALARM: result = getString(R.string.alarm_sound); break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Builds a playlist shell with name, mode and owner but no tracks, and leaves it in the
	 * manager's static slot. It then sends the resource array ids so the manager can fill in the
	 * tracks, and asks it to save afterwards. The spinner stays until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives. If the builder returns null, a toast is shown and the list is
	 * redrawn with the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent launchIntent = new Intent("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio124434_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this).setName("Radio124434/radio_playlist_504414_378700_124434")
													.setSource(PlaylistSource.AUTOMATIC)
													.setPlaylistMode(getPlaylistMode())
													.setRepeatMode(RepeatMode.OFF)
													.setOwner(this.getClass().getName())
													.build();
		if (playlist != null)
		{
			Radio124434_PlaylistManager.setCurrentPlaylist(playlist);
			launchIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124434_track_files);
			launchIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124434_track_titles);
			launchIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124434_track_descriptions);
			launchIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124434_track_types);
			launchIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124434_playlist.json");
			launchIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(launchIntent);
			showProgress();
		}
		else
		{
			String message = getString(R.string.unable_to_expand_playlist);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			refreshList(this.getListView());
		}
	}

	/**
	 * Stores the first visible row and its top offset. For example, row 12 scrolled up by 30 px
	 * saves index 12 and top -30, which refreshList passes to setSelectionFromTop. The playlist's
	 * player state and current index are stored too.
	 */
	private void savePreferences()
	{
		ListView list = getListView();
		int index = list.getFirstVisiblePosition();
		View view = list.getChildAt(0);
		int top = (view == null ? 0 : view.getTop());
		
		// Store list position within the list view
		SharedPreferences.Editor editor;
		// getPreferences is private to this activity. Playlist and repeat modes are stored
		// separately, in the shared "com.Garvalix.CoranRadio.AudioActivity" file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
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

	/**
	 * Cached views are looked up on first use. playTrack and onStop clear some of them so they are
	 * looked up afresh.
	 */
	private ImageView artView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    TextView timeCurrentView;
    SeekBar seekBar;
    
    /**
     * Records the text in statusText as well, so it survives recreation and the Stopped handling
     * can compare against it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
        	trackTitleView.setText(title);
        }
    }
    
    void setTimeText(String text)
    {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
        	timeCurrentView.setText(text);
        }
    }
    
	/**
	 * Updates the screen only while the service plays this activity's playlist. The title is
	 * fetched only when no title view is cached. A position of -1 shows 0:00. While playing, it
	 * reschedules positionUpdater one second later on the time view. The play/pause buttons are
	 * updated last.
	 */
	final void updateNowPlaying() {
		if (audioService == null || !this.isPlayingPlaylist()) return;
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			// Keep updating the time until we stop
			int currentPos = audioService.getPosition();
			if (currentPos != -1) {
				setTimeText(TimeFormat.format(currentPos));
			} else {
				setTimeText("0:00");
			}

			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.postDelayed(positionUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayPause(audioService.isPlaying());
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		Radio124434 radio;

		@Override
		public void onReceive(Context context, Intent received)
		{
		}
	}

	/**
	 * Acts on service broadcasts only while the service plays this activity's playlist, so another
	 * playlist's events leave this screen alone. State changes update the title, buttons, blinking
	 * and seek bar, and then redraw the list rows.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		final Radio124434 radio;

		public AudioServiceReceiver(Radio124434 radio)
		{
			this.radio = radio;
		}
		
		@Override
		public void onReceive(Context context, Intent received)
		{
			String action = received.getAction();
			if (radio.isPlayingPlaylist())
			{
				if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = received.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
					received.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
					PlayerState state = PlayerState.valueOf(stateString);
					switch (state)
					{
					case Preparing:
						if (radio.audioService != null) radio.setTrackTitle(radio.audioService.getNowPlayingText());
						radio.updatePlayPause(true);
						// Preparing and Playing stop the blinking. Paused starts it.
						radio.stopTimeBlinking();
						if (radio.seekBar != null) radio.seekBar.setProgress(0);
						radio.setTimeText("0:00");
						break;
					case Playing:
						radio.updateNowPlaying();
						radio.updatePlayPause(true);
						radio.stopTimeBlinking();
						break;
					case Paused:
						radio.updatePlayPause(false);
						if (radio.progressTimer != null) radio.progressTimer.startBlinking();
						break;
					case Stopped:
						if (radio.seekBar == null)
						{
							radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
						}
						if (radio.seekBar != null) radio.seekBar.setProgress(0);
						radio.setTimeText("0:00");
						radio.updatePlayPause(false);
						radio.stopTimeBlinking();
						// When stopped, the title is blanked unless it already shows the no_track
						// text.
						if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
						{
							radio.setTrackTitle("");
						}
						break;
					default:
						break;
					}
					
					BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action))
				{
					// The time text follows the position either way. The seek bar moves only when
					// it has been looked up.
					if (radio.seekBar == null)
					{
						int seekPosition = received.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
						radio.setTimeText(TimeFormat.format(seekPosition));
					}
					else
					{
						int seekPosition = received.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
						radio.seekBar.setProgress(seekPosition);
						radio.setTimeText(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String trackTitle = received.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows no_track. A non-empty one is blanked while
					// the service is stopped, matching the Stopped handling above.
					if (trackTitle == null || trackTitle.length() == 0) trackTitle = radio.getString(R.string.no_track);
					else
					{
						if (radio.audioService != null && radio.audioService.getState() == PlayerState.Stopped)
						{
							if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
							{
								trackTitle = "";
							}
						}
					}
					radio.setTrackTitle(trackTitle);
				}
				else if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action))
				{
					String error = received.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
					if (error != null) radio.setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Installs playlists delivered by the playlist manager through its static slot. Loaded and
	 * expanded playlists get repeat mode OFF and the stored playlist mode, are synced into the
	 * service and shown in the list. PLAYLIST_NOT_LOADED falls back to expanding the playlist, and
	 * ERROR_EXPANDING stops the spinner with a toast.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Radio124434 radio;

		public PlaylistManagerReceiver(Radio124434 radio)
		{
			this.radio = radio;
		}
		
		@Override
		public void onReceive(Context context, Intent received)
		{
			String action = received.getAction();
			if ("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean hadServicePlaylist = false;
				// Worked out before radio.playlist is replaced. It is true when the service has no
				// playlist or holds the old one. It is never true without a service, which keeps
				// the later service call from being reached with a null service.
				if (radio.audioService != null) hadServicePlaylist = radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist);
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = radio.getPlaylistMode();
				Playlist loadedPlaylist = Radio124434_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					radio.playlist = loadedPlaylist;
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(playlistMode);
					radio.syncServicePlaylist(radio.playlist);
					radio.refreshList(radio.getListView());

					// Save the updated playlist
					radio.savePlaylist();
					
					if (hadServicePlaylist)
					{
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.refresh();
					}
					
					radio.updateNowPlaying();
					if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused)
					{
						if (radio.progressTimer != null) radio.progressTimer.startBlinking();
					}
				}
			}
			else if ("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				radio.expandPlaylist();
			}
			else if ("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean hadServicePlaylist = false;
				if (radio.audioService != null) hadServicePlaylist = radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSamePlaylist(radio.playlist);
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = radio.getPlaylistMode();
				Playlist updatedPlaylist = Radio124434_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null)
				{
					radio.playlist = updatedPlaylist;
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(playlistMode);
					radio.syncServicePlaylist(radio.playlist);
					radio.refreshList(radio.getListView());

					if (hadServicePlaylist)
					{
						// Keep the playlist in sync with the playlist manager
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.refresh();
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				radio.hideProgress();
			}
			else if ("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = received.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws for a status that is not a PlaylistStatus name. Only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						radio.hideProgress();
						Toast.makeText(radio, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Shows the outcome of a SetRingtoneService request started by setAsSound as a long toast.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver
	{
		final Radio124434 radio;
		
		public SetRingtoneReceiver(Radio124434 radio)
		{
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent received)
		{
			String action = received.getAction();
			if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				Toast.makeText(radio, R.string.ringtone_set, Toast.LENGTH_LONG).show();
			}
			else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action))
			{
				Toast.makeText(radio, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
			}
		}
	}
}
