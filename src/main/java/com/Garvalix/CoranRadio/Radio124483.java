/*
 * Shows a playlist built from resource arrays in a list screen and drives a bound audio service to
 * play it. onCreate either asks a playlist manager service to load a saved list, when the track
 * resources can be expanded, or builds the list directly. onStart binds the audio and cache
 * services and registers three broadcast receivers; onStop saves the list, unbinds the services
 * and unregisters the receivers. The receivers and helper classes work on package-private fields
 * such as audioService, playlist, progressSeekBar and statusText, so those fields are read with
 * null checks. Playback commands go to the service as intents, and the screen follows the
 * service's broadcasts rather than return values.
 */
package com.Garvalix.CoranRadio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Radio124483
extends SherlockListActivity 
implements View.OnClickListener
{
	private static boolean launchedFirst = true;

	/**
	 * Shared by every instance; onCreate asks it for the resource id handed to the action bar
	 * setup.
	 */
	private static ThemeResolver themeResolver = new ThemeResolver();

	/**
	 * Stays -1 until onCreate stores the theme id here; the same value is used for theming and for
	 * the station name in share text.
	 */
	int contextMenuStatus = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast is reused, so a new status message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast statusToast = null;
	/**
	 * Scroll offset of the track info text, saved with the instance state and restored after
	 * recreation.
	 */
	int trackInfoScrollY;

	/**
	 * onStop unbinds while serviceBinding or serviceBindRequested is set. serviceBindRequested keeps onStart from
	 * calling bindService again while an earlier bind is still pending; onStop clears both.
	 */
	boolean serviceBinding = false;
	/**
	 * playTrack also sets this flag when it binds with its play intent.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Code in this class checks this for null before use; the prev and next branches of onClick
	 * rely on isPlayingThisPlaylist returning false when it is null.
	 */
	AudioService audioService;

	private ServiceConnection playerConnection = new PlaybackServiceConnection4( this );

	/**
	 * When this is null, context menu actions fall back to starting AudioCacheService with
	 * DOWNLOAD or DELETE intents.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Set before bindService is called, so a second onStart does not bind again.
	 */
	boolean cacheServiceBound;

	private ServiceConnection cacheConnection = new CacheServiceConnection6( this );

	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;

	/**
	 * When true, the context menu offers a share entry, and group 4 builds the share text.
	 */
	private boolean shareAllowed = true;
	/**
	 * While false, onCreateOptionsMenu removes the share item instead of setting up a
	 * ShareActionProvider.
	 */
	private boolean shareProviderEnabled = false;

	/**
	 * Inflated when dialog 2 is created, then filled from the trackInfo fields on each
	 * onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * These track info fields feed dialog 2 and survive recreation through the saved bundle; a
	 * null or empty value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Saved with the instance state; when it is true, onCreate loads the playlist with a maximum
	 * age of 0, and onPrepareDialog fills dialog 2 only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info dialog 3 is fetching; it is parcelled into the bundle so a recreated
	 * activity still knows about the pending request.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistCacheRefreshTask trackInfoTask;
	/**
	 * The running info loader started by onPrepareDialog for dialog 3; onDestroy cancels it.
	 */
	TrackInfoTask trackInfoLoader;

	AsyncLoadTask trackInfoFetcher;

	/**
	 * Compared with the service's list through isSamePlaylist; receivers may replace it when the
	 * manager loads or expands a list.
	 */
	Playlist playlist;

	private boolean retainingConfig;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefresh;

	/**
	 * Set from Playlist.isExpandable; it gates loading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	boolean hasOptionsMenu = false;

	/**
	 * Null until the menu exists or when the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that progress was asked for before the menu existed; onCreateOptionsMenu shows it
	 * once refreshItem is found.
	 */
	private boolean refreshInProgress;

	/**
	 * Scroll state restored in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;
	/**
	 * Added to adapter positions to get playlist indices and subtracted when scrolling to a
	 * playlist index.
	 */
	private int listOffset;

	private ImageView albumArtView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	String statusText;

	SeekBar progressSeekBar;
	TextView timeCurrentView;

	/**
	 * Bound to the thread that constructs the activity, so runnables posted from dialog setup run
	 * there.
	 */
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	/**
	 * Each receiver field is non-null exactly while its receiver is registered: onStart creates
	 * and registers, and onStop unregisters and nulls it.
	 */
	private Radio124483$SetRingtoneReceiver ringtoneReceiver;

	private Radio124483$AudioServiceReceiver audioServiceReceiver;

	private Radio124483$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * The audio receiver starts this only for the Paused state and stops it for Preparing, Playing
	 * and Stopped.
	 */
	ProgressTimer positionUpdater = new ProgressTimer( new VisibilityToggleRunnable( this ) );

	/**
	 * True only for a fresh create, so updateListAdapter's auto-play runs at most once and not
	 * after rotation.
	 */
	boolean firstLoad;

	/**
	 * updateNowPlaying posts this one second ahead while the service is playing.
	 */
	Runnable timeUpdateRunnable = new ProgressUpdater( this );
	/**
	 * Builds the "listening to" text for one item. With a title the text is "Title (Artist, Album,
	 * Year)", and empty parts drop out with their commas: artist "A" and year "1999" with no album
	 * give "Title (A, 1999)". When there is no title, the URI is used alone. A null item or an
	 * empty URI gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem nowPlaying) {
		String base;
		if ( nowPlaying != null ) {
			base = nowPlaying.getTitle();
			if ( base != null  &&  base.length() > 0 ) {
				String artist = nowPlaying.getArtist();
				String album = nowPlaying.getAlbum();
				String year = nowPlaying.getYear();
				boolean haveArtist = artist != null  &&  artist.length() > 0;
				boolean haveAlbum = album != null  &&  album.length() > 0;
				boolean haveYear = year != null  &&  year.length() > 0;
				if ( haveArtist  ||  haveAlbum  ||  haveYear ) {
					base += " (";
					if ( haveArtist ) {
						base += artist;
						if ( haveAlbum ) {
							base += ", " + album;
							if ( haveYear ) {
								base += ", " + year;
							}
						}
						else if ( haveYear ) {
							base += ", " + year;
						}
					}
					else if ( haveAlbum ) {
						base += album;
						if ( haveYear ) {
							base += ", " + year;
						}
					}
					else if ( haveYear ) {
						base += year;
					}
					base += ")";
				}
				// Only reached when there is a title: the URI is appended after a space, so title
				// "T" with no other tags and URI "u" gives "T u".
				if ( nowPlaying.showsUri() ) {
					String proposed = base;
					if ( proposed.length() > 0 ) {
						proposed += " ";
					}
					proposed += nowPlaying.getUri();
					base = proposed;
				}
			}
			else {
				String fileName = nowPlaying.getUri();
				if ( fileName != null  &&  fileName.length() > 0 ) {
					base = nowPlaying.getUri();
				}
				else {
					base = "";
				}
			}
		}
		else {
			base = "";
		}
		// An empty result stays empty rather than becoming a "listening to" text with nothing in
		// it.
		return base.length() == 0 ? "" : getString( R.string.listening_to, base );
	}
	/**
	 * Checks in turn that external storage is mounted, that there is a playlist, that the index is
	 * valid, that the item is not a live stream and, for ringtones only, that the device has a
	 * phone radio. Each failure shows a long toast. On success the item, the playlist folder and
	 * the type go to SetRingtoneService, whose result comes back to SetRingtoneReceiver.
	 */
	private void setAsRingtoneOfType( int position, int type ) {
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( state ) ) {
			Playlist base = playlist;
			if ( base != null ) {
				AudioItem audioItem = null;
				if ( base.isValidIndex( position )  ) {
					audioItem = base.getItem( position );
				}
				if ( audioItem != null ) {
					if ( audioItem.getType().isLiveStream() ) {
						// getRingtoneTypeLabel throws for any type other than ringtone,
						// notification or alarm.
						String str = getString( R.string.unable_to_set_live_stream, getRingtoneTypeLabel( type ) );
						String msg = str;
						int  dur = Toast.LENGTH_LONG;
						Toast.makeText( this, msg, dur).show();
					}
					else if ( !hasTelephony()  &&  type == RingtoneManager.TYPE_RINGTONE ) {
						String str2 = getString( R.string.unable_to_set_ringtone_on_wifi );
						String msg = str2;
						int  dur = Toast.LENGTH_LONG;
						Toast.makeText( this, msg, dur).show();
					}
					else {
						Intent svcIntent = new Intent( this, SetRingtoneService.class );
						svcIntent.putExtra( "com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", audioItem );
						String folder = playlist.getFolder();
						svcIntent.putExtra( "com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", folder );
						svcIntent.putExtra( "com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type );
						startService( svcIntent );
					}
				}
				else {
					String str = getString( R.string.error_could_not_get_selected_item );
					String msg = str;
					int  dur = Toast.LENGTH_LONG;
					Toast.makeText( this, msg, dur).show();
				}
			}
			else {
				String str = getString( R.string.error_no_playlist );
				String msg = str;
				int  dur = Toast.LENGTH_LONG;
				Toast.makeText( this, msg, dur).show();
			}
		}
		else {
			String str = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel( type ) );
			String msg = str;
			int  dur = Toast.LENGTH_LONG;
			Toast.makeText( this, msg, dur).show();
		}
	}
	/**
	 * Asks the playlist manager to load the saved JSON list and passes maxAgeMillis on: one day
	 * from onCreate and onRestart, or 0 while track info is showing. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at the playlist manager receiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		String name = "Radio124483_playlist.json";
		Intent intent = new Intent( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.action.LOAD", null, this, Radio124483_PlaylistManager.class );
		intent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", name );
		intent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}
	/**
	 * Creates the adapter on the first call and otherwise hands it the current playlist. It then
	 * restores the scroll position from saveListPosition, and on the first load it may start
	 * playback. A null list view skips all of this.
	 */
	void updateListAdapter(ListView l) {
		if ( l != null ) {
			if ( getListAdapter() == null ) {
				setListAdapter( new PlaylistAdapter( this, playlist, R.layout.audio_list_row_radio124483 ) );
			}
			else {
				PlaylistAdapter ad = (PlaylistAdapter) getListAdapter();
				if ( ad != null ) {
					ad.setPlaylist( playlist );
				}
			}
			{
				// These values are written by saveListPosition; the defaults 0 and 0 scroll to the
				// top. The restore runs on getListView rather than on the passed view.
				SharedPreferences prefs= getPreferences( 0 );
				if ( prefs != null ) {
					int index = prefs.getInt( "listIndex", 0 );
					int top = prefs.getInt( "listTop", 0 );
					getListView().setSelectionFromTop( index, top );
				}
			}
			// If the service is not connected yet, firstLoad stays true so a later call can still
			// auto-play.
			if ( firstLoad  &&  playlist != null  &&  audioService != null ) {
				Playlist serviceList = audioService.getPlaylist();
				boolean ourList = playlist.isSamePlaylist( serviceList );
				boolean autoPlay = false;
				// An idle service plays track 0 of this list, and so does a service paused on
				// another list. A service paused on this same list, or one that is playing, is
				// left alone.
				if ( audioService.isIdle() ) {
					autoPlay = true;
				}
				else if ( audioService.isPaused()  &&  !ourList ) {
					autoPlay = true;
				}
				if ( autoPlay ) {
					int which = 0;
					playTrack( which );
				}
				// Cleared whether or not playback was started, so reloads after the first one
				// never auto-play.
				firstLoad = false;
			}
		}
	}
	/**
	 * Sets the mode on both the activity's list and the service's list and stores it under
	 * PLAYLIST_MODE, which getPlaylistMode reads first. commit writes synchronously, and the toast
	 * appears only for a non-empty message, so menu calls passing null stay silent.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message ) {
		Playlist ourPlaylist = playlist;
		if ( ourPlaylist != null ) {
			ourPlaylist.setPlaylistMode( mode );
		}
		Playlist serviceList = null;
		if ( audioService != null ) {
			serviceList = audioService.getPlaylist();
		}
		if ( serviceList != null ) {
			serviceList.setPlaylistMode( mode );
		}
		String prefName = "com.Garvalix.CoranRadio.AudioActivity";
		SharedPreferences prefs= getSharedPreferences( prefName, 0 );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				String prefKey = "PLAYLIST_MODE";
				editor.putString( prefKey, mode.name() );
				editor.commit();
			}
		}
		if ( message != null  &&  message.length() > 0 ) {
			showToast( message );
		}
	}
	/**
	 * Sends the mode to the service and the activity's list, then stores it under REPEAT_MODE in
	 * the same preference file; a toast follows only for a non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String message ) {
		if ( audioService != null ) {
			audioService.setRepeatMode( mode );
		}
		if ( playlist != null ) {
			playlist.setRepeatMode( mode );
		}
		SharedPreferences prefs= getSharedPreferences( "com.Garvalix.CoranRadio.AudioActivity", 0 );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if ( message != null  &&  message.length() > 0 ) {
			showToast( message );
		}
	}
	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message ) {
		if ( message != null  &&  message.length() > 0 ) {
			if ( statusToast == null ) {
				statusToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( statusToast != null ) {
				statusToast.setText( message );
				statusToast.show();
			}
		}
	}
	/**
	 * With enable true and this list playing in the service, play is hidden and pause shown; in
	 * every other case play is shown and pause hidden. Buttons are looked up lazily because
	 * onCreate may not have found them.
	 */
	void updatePlayPauseButtons(boolean enable) {
		boolean enablePlay = enable  &&  isPlayingThisPlaylist();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( enablePlay ) {
				playButton.setVisibility( View.GONE );
			}
			else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( !enablePlay ) {
				pauseButton.setVisibility( View.GONE );
			}
			else {
				pauseButton.setVisibility( View.VISIBLE );
			}
		}
	}
	/**
	 * Moves the activity's list to the position first, so the play action and the adapter see the
	 * new index. The item is read from the adapter, so setListAdapter must have run before this
	 * call. Without a service the index still moves but nothing plays.
	 */
	void playTrack(int position) {
		Playlist activeList = playlist;
		if ( activeList != null ) {
			activeList.setCurrentIndex( position );
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem( position );
		if ( audioItem != null ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.refresh();
				// Auto-resume is turned off before the play intent is sent, and the intent carries
				// the track index.
				audioService.setAutoResume( false );
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.Garvalix.CoranRadio.extra.TRACK_INDEX", position );
				startService( intent );
				// Clearing the cached title view makes the next updateNowPlaying set the title
				// again from the service.
				trackTitleView = null;
				// When not bound, the service is bound with the play intent and
				// serviceBindRequested is set so onStop unbinds it; otherwise the now-playing
				// display is refreshed at once.
				if ( !serviceBinding ) {
					serviceBindRequested = true;
					int flags = BIND_AUTO_CREATE;
					bindService( intent, playerConnection, flags );
				}
				else {
					updateNowPlaying();
				}
			}
		}
	}
	/**
	 * The time view is looked up on first use and cached; if it is missing, the text is dropped.
	 */
	void setTimeText(String text) {
		if ( timeCurrentView == null ) {
			timeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		if ( timeCurrentView != null ) {
			String timeText = text;
			timeCurrentView.setText( timeText );
		}
	}
	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types it
	 * names.
	 */
	private String getRingtoneTypeLabel( int type ) {
		String label = "";
		switch ( type ) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString( R.string.alarm_sound );
			break;
			default:
			throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return label;
	}
	/**
	 * statusText is updated even when the view is missing, because the receivers compare against
	 * it and onSaveInstanceState stores it.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			String titleText = title;
			trackTitleView.setText( titleText );
		}
	}
	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the cache path
	 * the service gives for that URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null  &&  uri != null  &&  uri.length() > 0
				&&  new File( audioCacheService.getFilePath( uri ) ).exists();
	}
	/**
	 * Builds an empty named playlist, makes it the manager's current list and sends the ids of the
	 * files, titles, descriptions and types arrays, asking the manager to save afterwards. The
	 * result comes back as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
	 */
	final void expandPlaylist() {
		String playlistName = "Radio124483_playlist.json";
		String intentName = "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.action.EXPAND";
		Intent intent = new Intent( intentName, null, getApplicationContext(), Radio124483_PlaylistManager.class );
		Playlist expanding = new PlaylistBuilder( this ).setName( "Radio124483/radio_playlist_504414_378700_124483" )
				.setSource( PlaylistSource.AUTOMATIC ).setPlaylistMode( getPlaylistMode() )
				.setRepeatMode( RepeatMode.OFF ).setOwner( getClass().getName() ).build();
		// When the builder returns null, a toast is shown and the list view is refreshed with
		// whatever playlist the activity already holds.
		if ( expanding != null ) {
			Radio124483_PlaylistManager.setCurrentPlaylist( expanding );
			int files = R.array.Radio124483_track_files;
			intent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", files );
			int titles = R.array.Radio124483_track_titles;
			intent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", titles );
			int descriptions = R.array.Radio124483_track_descriptions;
			intent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptions );
			int types = R.array.Radio124483_track_types;
			intent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", types );
			intent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", playlistName );
			intent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
			startService( intent );
			// The progress stays until the receiver calls hideRefreshProgress on PLAYLIST_EXPANDED
			// or an expansion error.
			showRefreshProgress();
		}
		else {
			String str = getString( R.string.unable_to_expand_playlist );
			String msg = str;
			int dur = Toast.LENGTH_LONG;
			Toast.makeText( this, msg, dur).show();
			ListView l = getListView();
			updateListAdapter( l );
		}
	}
	final PlaylistMode getPlaylistMode() {
		// The mode saved by setPlaylistMode; without one, the playlist's or the service's.
		String savedMode = getSharedPreferences( "com.Garvalix.CoranRadio.AudioActivity", 0 ).getString( "PLAYLIST_MODE", null );
		// A stored name that is not a PlaylistMode makes valueOf throw IllegalArgumentException.
		PlaylistMode mode = savedMode == null ? null : PlaylistMode.valueOf( savedMode );
		if ( mode == null ) {
			Playlist activePlaylist = playlist;
			if ( activePlaylist != null ) {
				mode = activePlaylist.getPlaylistMode();
			}
			else if ( audioService != null ) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Stores the first visible row and that row's top offset in pixels, which is negative when the
	 * row is partly scrolled off. setSelectionFromTop in updateListAdapter restores the same pixel
	 * position. The playlist's player state and current track are stored with them.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt( 0 );
		int subtract = 0;
		if ( view != null ) {
			subtract = view.getTop();
		}
		SharedPreferences prefs= getPreferences( 0 );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putInt( "listIndex", index );
				editor.putInt( "listTop", subtract );
				if ( playlist != null ) {
					editor.putString( "playerState", playlist.getPlayerState().name() );
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt( "currentTrack", trackIndex );
				}
				editor.commit();
			}
		}
	}
	/**
	 * False whenever the service or the activity's playlist is null.
	 */
	final boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;
		if ( audioService != null  &&  playlist != null ) {
			Playlist serviceList = audioService.getPlaylist();
			isPlaying = playlist.isSamePlaylist( serviceList );
		}
		return isPlaying;
	}
	/**
	 * Without a TelephonyManager the device is assumed to have a phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
		boolean hasTelephony = true;
		if ( manager != null ) {
			hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}
	/**
	 * Takes the share text from the first source that has one: the service's now-playing text plus
	 * the item's URI, then the activity playlist's current item through buildNowPlayingText, and
	 * finally the station name.
	 */
	private Intent createShareIntent() {
		String extra = "";
		if ( audioService != null  &&  audioService.hasCurrentTrack() ) {
			String trackTitle = audioService.getNowPlayingText();
			// The no-track text is excluded so "listening to" is never built around it.
			if ( trackTitle != null  &&  trackTitle.length() > 0  &&  !trackTitle.equals( getString( R.string.no_track ) ) ) {
				extra = getString( R.string.listening_to, trackTitle );
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if ( currentItem != null  &&  currentItem.showsUri() ) {
				String proposedExtra = extra;
				if ( proposedExtra.length() > 0 ) {
					proposedExtra += " ";
				}
				proposedExtra += currentItem.getUri();
				extra = proposedExtra;
			}
		}
		else if ( playlist != null  &&  playlist.getCurrentIndex() != -1 ) {
			AudioItem current = playlist.getCurrentItem();
			extra = buildNowPlayingText( current );
		}
		// This fallback also covers a service track whose text and URI were both unavailable.
		if ( extra.length() == 0 ) {
			String stationName = ThemeHelper.getStationName( this, contextMenuStatus );
			extra = getString( R.string.listening_to, stationName );
		}
		Intent sendIntent = new Intent( Intent.ACTION_SEND );
		sendIntent.setType( "text/plain" );
		sendIntent.putExtra( Intent.EXTRA_TEXT, extra );
		return sendIntent;
	}
	/**
	 * With no menu yet, the request is kept in refreshInProgress and onCreateOptionsMenu calls
	 * this again once refreshItem exists.
	 */
	private void showRefreshProgress() {
		if ( refreshItem != null ) {
			refreshItem.setActionView( R.layout.actionbar_indeterminate_progress );
			refreshInProgress = false;
		}
		else {
			// the menu is not there yet; the progress starts once it is created
			refreshInProgress = true;
		}
	}
	final void hideRefreshProgress() {
		if ( refreshItem != null ) {
			refreshItem.setActionView( null );
		}
		refreshInProgress = false;
	}
	/**
	 * Runs only when the service is playing this list. The title is set only when the cached title
	 * view was cleared, by playTrack or onStop. A position of -1 shows 0:00, and a playing service
	 * schedules timeUpdateRunnable one second ahead. The buttons follow isPlaying.
	 */
	final void updateNowPlaying() {
		if ( audioService != null  &&  isPlayingThisPlaylist() ) {
			if ( audioService.hasCurrentTrack() ) {
				if ( trackTitleView == null ) {
					String title = audioService.getNowPlayingText();
					setTrackTitle( title );
				}
				int position = audioService.getPosition();
				String timeText = "";
				if ( position != -1 ) {
					timeText = TimeFormat.format( position );
					setTimeText( timeText );
				}
				else {
					String timeString = "0:00";
					setTimeText( timeString );
				}
				if ( audioService.isPlaying()  &&  timeCurrentView != null ) {
					Runnable runnable = timeUpdateRunnable;
					long delay = 1000;
					timeCurrentView.postDelayed( runnable, delay);
				}
			}
			else {
				String string = "0:00";
				setTimeText( string );
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}
	/**
	 * The playlist travels through the manager's static current playlist, so it is set before
	 * startService; a null playlist is passed along as well.
	 */
	final void savePlaylist() {
		Playlist pl = playlist;
		String name = "Radio124483_playlist.json";
		Intent intent = new Intent( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.action.SAVE", null, this, Radio124483_PlaylistManager.class );
		intent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", name );
		Radio124483_PlaylistManager.setCurrentPlaylist( pl );
		startService( intent );
	}
	// Hands the playlist to the service; when the service holds the same list, its current track and state carry over.
	void syncServicePlaylist(Playlist newPlaylist) {
		if ( audioService != null  &&  newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				// The service's list is compared with the activity's current playlist, and when
				// they do not match, the new list must be the same playlist as the service's one.
				Playlist.checkState();
				if ( !servicePlaylist.matches( playlist ) ) {
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
						// A different list in the service is left alone: the service keeps its
						// playlist and the new list gets no state from it.
						return;
					}
					// The service's index is trusted only while it points at the track being
					// played in the new list. Otherwise that track is looked up in the new list, first as an item
					// and then by URI. A result of -1 (not found, or nothing playing) leaves the
					// new list's index as it was.
					int index = servicePlaylist.getCurrentIndex();
					// For example, if the service index is 3 but item 3 of the new list is not the
					// service's current item, the item is searched for; finding it at 5 makes 5
					// the new list's index.
					if ( index == -1  ||  !AudioItem.isSameItem( newPlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
						AudioItem item = audioService.getCurrentItem();
						if ( item != null ) {
							index = newPlaylist.indexOf( item );
							if ( index == -1 ) {
								index = newPlaylist.indexOfUri( item.getUri() );
							}
						}
						else {
							index = -1;
						}
					}
					if ( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The player state is copied whenever the service had any playlist, including when
				// the lists match.
				newPlaylist.setPlayerState( audioService.getState() );
			}
			// Reached also when the service had no playlist, so the new list is always handed over
			// in that case.
			audioService.setPlaylist( newPlaylist );
			audioService.refresh();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data );
	}
	@Override
	public void onBackPressed() {
		// ActivityTracker is told before the default back handling finishes the activity.
		ActivityTracker.onBackPressed( this );
		super.onBackPressed();
	}
	/**
	 * Play hands this list to the service and starts it at the list's current index, or 0 without
	 * a list. Pause and stop only send intents. Prev and next command the service when it plays
	 * this list, and otherwise move the local index and redraw. Shuffle flips between the two
	 * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if ( view != null ) {
			int id = view.getId();
			Intent intent;
			if ( id == R.id.play ) {
				if ( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.refresh();
					intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					int defaultIndex = 0;
					int index = defaultIndex;
					if ( playlist != null ) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra( "com.Garvalix.CoranRadio.extra.TRACK_INDEX", index );
					// Player type 3 is the same value onStart sends when binding.
					intent.putExtra( "com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3 );
					startService( intent );
				}
			}
			else if ( id == R.id.pause ) {
				if ( audioService != null ) {
					Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( pauseIntent );
				}
			}
			else if ( id == R.id.stop ) {
				if ( audioService != null ) {
					Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( stopIntent );
				}
			}
			else if ( id == R.id.prev ) {
				if ( isPlayingThisPlaylist() ) {
					Intent previousIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( previousIntent );
				}
				else if ( playlist != null ) {
					playlist.moveToPrevious();
					BaseAdapter base = (BaseAdapter) getListAdapter();
					if ( base != null ) {
						base.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.next ) {
				if ( isPlayingThisPlaylist() ) {
					Intent nextIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( nextIntent );
				}
				else if ( playlist != null ) {
					playlist.moveToNext( AdvanceReason.MANUAL );
					BaseAdapter base = (BaseAdapter) getListAdapter();
					if ( base != null ) {
						base.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.indicator_shuffle_box ) {
				// Any mode other than SEQUENTIAL switches to SEQUENTIAL.
				if ( getPlaylistMode() == PlaylistMode.SEQUENTIAL ) {
					PlaylistMode mode = PlaylistMode.SHUFFLE;
					int res = R.string.audio_shuffle_is_on;
					String msg = getString( res );
					setPlaylistMode( mode, msg );
				}
				else {
					PlaylistMode mode = PlaylistMode.SEQUENTIAL;
					int res = R.string.audio_shuffle_is_off;
					String msg = getString( res );
					setPlaylistMode( mode, msg );
				}
			}
			else if ( id == R.id.indicator_repeat_box ) {
				// With no playlist the cycle starts from OFF and turns ONE_TRACK on, which still
				// reaches the service.
				RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch ( mode ) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					int res = R.string.repeating_current_song;
					String msg = getString( res );
					setRepeatMode( mode, msg );
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					int res2 = R.string.repeating_all_songs;
					String msg2 = getString( res2 );
					setRepeatMode( mode, msg2 );
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					int res3 = R.string.repeat_is_off;
					String msg3 = getString( res3 );
					setRepeatMode( mode, msg3 );
					break;
				default:
					break;
				}
			}
		}
	}
	/**
	 * The menu item id carries the adapter position set in onCreateContextMenu, and the group id
	 * picks the action; listOffset turns the position into a playlist index. Known groups are
	 * consumed here and return true, while other groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		boolean others = true;
		int position = item.getItemId();
		if ( position != -1 ) {
			position += listOffset;
			boolean allowed = false;
			switch ( item.getGroupId() ) {
			case 1:
				if ( ringtoneAllowed ) {
					int type = RingtoneManager.TYPE_RINGTONE;
					setAsRingtoneOfType( position, type );
				}
				// The selection counts as handled even when the flag is off, so nothing else acts
				// on it.
				allowed = true;
				break;
			case 2:
				if ( notificationSoundAllowed ) {
					int type = RingtoneManager.TYPE_NOTIFICATION;
					setAsRingtoneOfType( position, type );
				}
				allowed = true;
				break;
			case 3:
				if ( alarmSoundAllowed ) {
					int type = RingtoneManager.TYPE_ALARM;
					setAsRingtoneOfType( position, type );
				}
				allowed = true;
				break;
			case 4:
				if ( shareAllowed ) {
					Intent shareIntent = null;
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null ) {
							String extra = buildNowPlayingText( audioItem );
							if ( extra.length() == 0 ) {
								String str = ThemeHelper.getStationName( this, contextMenuStatus );
								extra = getString( R.string.listening_to, str );
							}
							shareIntent = new Intent( Intent.ACTION_SEND );
							shareIntent.setType( "text/plain" );
							shareIntent.putExtra( Intent.EXTRA_TEXT, extra );
						}
						else {
							String str = getString( R.string.error_could_not_get_selected_item );
							String msg = str;
							int  dur = Toast.LENGTH_LONG;
							Toast.makeText( this, msg, dur).show();
						}
					}
					else {
						String str2 = getString( R.string.error_no_playlist );
						String msg2 = str2;
						int  dur = Toast.LENGTH_LONG;
						Toast.makeText( this, msg2, dur).show();
					}
					if ( shareIntent != null ) {
						startActivity( shareIntent );
					}
				}
				allowed = true;
				break;
			case 6:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						audioItem.getType().isLiveStream();
						// onPrepareDialog for dialog 3 reads this item to start the right info
						// loader.
						pendingTrackItem = audioItem;
						showDialog( 3 );
					}
				}
				allowed = true;
				break;
			case 11:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						boolean result = audioItem.isCacheable();
						// Only cacheable items that are not live streams are downloaded. The
						// direct call's third argument matches the AUTOPLAY extra of the intent
						// path: true for group 11 and false for group 12.
						if ( result  &&  !audioItem.getType().isLiveStream() ) {
							if ( audioCacheService != null ) {
								String uri = audioItem.getUri();
								audioCacheService.download( uri, false, true );
							}
							else {
								Intent downloadIntent = new Intent( "com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								String url = audioItem.getUri();
								downloadIntent.putExtra( "com.Garvalix.CoranRadio.extra.FROM_URI", url );
								boolean autoPlay = true;
								downloadIntent.putExtra( "com.Garvalix.CoranRadio.extra.AUTOPLAY", autoPlay );
								startService( downloadIntent );
							}
						}
					}
				}
				allowed = true;
				break;
			case 12:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						boolean result = audioItem.isCacheable();
						if ( result  &&  !audioItem.getType().isLiveStream() ) {
							if ( audioCacheService != null ) {
								String uri = audioItem.getUri();
								audioCacheService.download( uri, false, false );
							}
							else {
								Intent downloadIntent = new Intent( "com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								String url = audioItem.getUri();
								downloadIntent.putExtra( "com.Garvalix.CoranRadio.extra.FROM_URI", url );
								boolean autoPlay = false;
								downloadIntent.putExtra( "com.Garvalix.CoranRadio.extra.AUTOPLAY", autoPlay );
								startService( downloadIntent );
							}
						}
					}
				}
				allowed = true;
				break;
			case 13:
				if ( playlist != null  &&  audioCacheService != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						// Cancelling needs a bound cache service, as there is no intent fallback
						// for it.
						audioCacheService.cancelDownload( audioItem.getUri() );
					}
				}
				allowed = true;
				break;
			case 14:
				playTrack( position );
				allowed = true;
				break;
			case 15:
				playTrack( position );
				allowed = true;
				break;
			case 16:
				// Pausing happens only when the item is the current track of the list the service
				// is playing.
				if ( audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist( audioService.getPlaylist() )  &&  playlist.isCurrentIndex( position ) ) {
					audioService.refresh();
					audioService.setAutoResume( false );
					Intent resumeIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( resumeIntent );
				}
				allowed = true;
				break;
			case 17:
				if ( audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist( audioService.getPlaylist() ) ) {
					boolean inThisPlaylist = playlist.isCurrentIndex( position );
					if ( inThisPlaylist ) {
						audioService.refresh();
						audioService.setAutoResume( false );
						Intent restartIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( restartIntent );
					}
				}
				allowed = true;
				break;
			case 18:
				if ( audioService != null  &&  playlist != null ) {
					boolean updated;
					// For the service's current track the playback position is reset too. In every
					// case the cache progress is set to 0 when the cache service is bound, and the
					// list redraws only when something was changed.
					boolean result = playlist.isSamePlaylist( audioService.getPlaylist() )  &&  playlist.isCurrentIndex( position );
					if ( result ) {
						audioService.refresh();
						audioService.setAutoResume( false );
						audioService.resetPosition();
						if ( audioCacheService != null ) {
							audioCacheService.setProgress( playlist.getItemUri( position ), 0 );
						}
						updated = true;
					}
					else if ( audioCacheService != null ) {
						audioCacheService.setProgress( playlist.getItemUri( position ), 0 );
						updated = true;
					}
					else {
						updated = false;
					}
					if ( updated ) {
						BaseAdapter base = (BaseAdapter) getListAdapter();
						if ( base != null ) {
							base.notifyDataSetChanged();
						}
					}
				}
				allowed = true;
				break;
			case 19:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( position );
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							// Deletion uses the bound service directly, or a DELETE intent when it
							// is not bound.
							audioCacheService.deleteItem( audioItem.getUri() );
						}
						else {
							Intent deleteIntent = new Intent( "com.Garvalix.CoranRadio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
							String url = audioItem.getUri();
							deleteIntent.putExtra( "com.Garvalix.CoranRadio.extra.FROM_URI", url );
							startService( deleteIntent );
						}
					}
				}
				allowed = true;
				break;
			}
			handled = allowed;
		}
		if ( !handled ) {
			others = super.onContextItemSelected( item );
		}
		return others;
	}
	/**
	 * Inflates the radio controls into the stub, wires play, pause and stop to onClick, themes the
	 * action bar and registers the list for context menus. It then restores saved state and
	 * chooses how the playlist is obtained: through the manager for expandable resources, or
	 * directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.audio_list );
		{
			ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
			if ( stub != null ) {
				int resource = R.layout.radio_controls;
				stub.setLayoutResource( resource );
				// With NO_ID the inflated layout keeps its own root id instead of taking the
				// stub's.
				stub.setInflatedId( View.NO_ID );
				View panel = stub.inflate();
				if ( panel == null ) {
					stub.setVisibility( View.GONE );
				}
				else {
					int titleId = R.id.track_title;
					TextView titleView = (TextView) panel.findViewById( titleId );
					if ( titleView != null ) {
						// The track title colour is parsed at run time; a parse failure leaves the
						// layout's colour.
						String colorString = "#bebebe";
						try {
							int color = ColorParser.parseColor( colorString );
							int titleColor = color;
							titleView.setTextColor( titleColor );
						}
						catch ( IllegalArgumentException e ) {
							// an unparsable colour keeps the default text colour
						}
					}
				}
			}
		}
		{
			if ( playButton == null ) {
				playButton = (ImageButton) findViewById( R.id.play );
			}
			if ( playButton != null ) {
				playButton.setOnClickListener( this );
			}
		}
		{
			if ( pauseButton == null ) {
				pauseButton = (ImageButton) findViewById( R.id.pause );
			}
			if ( pauseButton != null ) {
				pauseButton.setOnClickListener( this );
			}
		}
		{
			if ( stopButton == null ) {
				stopButton = (ImageButton) findViewById( R.id.stop );
			}
			if ( stopButton != null ) {
				stopButton.setOnClickListener( this );
			}
		}
		if ( contextMenuStatus == -1 ) {
			contextMenuStatus = ThemeHelper.getThemeId( this );
		}
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			boolean backAllowed = false;
			int audioResId = themeResolver.resolve( this, "list" );
			ThemeHelper.setupActionBar( actionBar, backAllowed, audioResId );
			ThemeHelper.applyTheme( this, actionBar, contextMenuStatus );
		}
		ListView listView = getListView();
		registerForContextMenu( listView );
		boolean isGettingTrackInfo = false;
		boolean isSavedInstance = savedInstanceState != null; 
		if ( isSavedInstance ) {
			boolean showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			this.showingTrackInfo = showingTrackInfo;
			Parcelable parcelable = savedInstanceState.getParcelable( "GettingTrackInfo" );
			pendingTrackItem = (AudioItem) parcelable;
			// A parcelled pending item means a track info request was running when the activity
			// was destroyed.
			isGettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			int trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			this.trackInfoScrollY = trackInfoScrollY;
			String statusText = savedInstanceState.getString( "StatusText" );
			this.statusText = statusText;
			if ( statusText != null ) {
				// A restored title is shown at once, before any service broadcast arrives.
				setTrackTitle( statusText );
			}
			boolean refreshInProgress = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			this.refreshInProgress = refreshInProgress;
			boolean needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			this.needRefresh = needRefresh;
			boolean playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
			this.playlistExpandable = playlistExpandable;
		}
		// Only a fresh create may auto-play, so rotation does not restart playback.
		firstLoad = !isSavedInstance;
		// When the manager is neither loading nor expanding, a request is started here. Otherwise
		// a result is already on its way to the receiver registered in onStart, so only the flags
		// are set and the progress is shown during expansion.
		if ( !Radio124483_PlaylistManager.isLoadingOrExpanding( this ) ) {
			int typesResId = R.array.Radio124483_track_types;
			int filesResId = R.array.Radio124483_track_files;
			boolean canExpand = Playlist.isExpandable( this, typesResId, filesResId );
			playlistExpandable = canExpand;
			if ( playlistExpandable ) {
				needRefresh = true;
				// one day
				long maxAgeMillis = 86400000L;
				// While track info is shown or being fetched, the list is loaded with maximum age
				// 0.
				if ( showingTrackInfo  ||  isGettingTrackInfo ) {
					maxAgeMillis = 0;
				}
				loadPlaylist( maxAgeMillis );
			}
			else {
				// Non-expandable resources are built straight into a playlist and shown without
				// the manager.
				playlist = new PlaylistBuilder( this ).setName( "Radio124483/radio_playlist_504414_378700_124483" )
						.setTracks( this, R.array.Radio124483_track_files, R.array.Radio124483_track_titles,
								R.array.Radio124483_track_descriptions, R.array.Radio124483_track_types )
						.setSource( PlaylistSource.AUTOMATIC ).setPlaylistMode( getPlaylistMode() )
						.setRepeatMode( RepeatMode.OFF ).setOwner( getClass().getName() ).build();
				updateListAdapter( listView );
			}
		}
		else {
			// After recreation these flags were already restored from the bundle.
			if ( !isSavedInstance ) {
				int typesResId = R.array.Radio124483_track_types;
				int filesResId = R.array.Radio124483_track_files;
				boolean canExpand = Playlist.isExpandable( this, typesResId, filesResId );
				playlistExpandable = canExpand;
				needRefresh = canExpand;
			}
			if ( Radio124483_PlaylistManager.isExpanding( this ) ) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		View container = findViewById( R.id.contentLayout );
		ActivityTracker.onCreate( this, (LinearLayout) container );
		ActivityHelper.init( this );
		// The rotation is stored on each create.
		Display display = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}
	}
	/**
	 * The menu uses the adapter position as the item id, so onContextItemSelected adds listOffset
	 * exactly once. An item without an entry at that index gets the generic header and no track
	 * info entry, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu( menu, v, menuInfo );
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = adapterMenuInfo.position;
		position += listOffset;
		if ( playlist != null  &&  playlist.isValidIndex( position ) ) {
			AudioItem audioItem = playlist.getItem( position );
			if ( audioItem != null ) {
				String title = audioItem.getTitle();
				menu.setHeaderTitle( title );
				String menuItemTitle = getString( R.string.audio_context_menu_track_info );
				CharSequence shortTitle = menuItemTitle;
				menu.add( 6, adapterMenuInfo.position, 0, shortTitle );
			}
			else {
				String title = getString( R.string.audio_context_menu_title );
				menu.setHeaderTitle( title );
			}
			if ( ringtoneAllowed  &&  hasTelephony() ) {
				String menuItemTitle = getString( R.string.audio_context_menu_ringtone );
				CharSequence shortTitle = menuItemTitle;
				menu.add( 1, adapterMenuInfo.position, 0, shortTitle );
			}
			if ( notificationSoundAllowed ) {
				String menuItemTitle = getString( R.string.audio_context_menu_notification_sound );
				CharSequence shortTitle = menuItemTitle;
				menu.add( 2, adapterMenuInfo.position, 0, shortTitle );
			}
			if ( alarmSoundAllowed ) {
				String menuItemTitle = getString( R.string.audio_context_menu_alarm_sound );
				CharSequence shortTitle = menuItemTitle;
				menu.add( 3, adapterMenuInfo.position, 0, shortTitle );
			}
			if ( shareAllowed ) {
				String menuItemTitle = getString( R.string.audio_context_menu_share );
				CharSequence shortTitle = menuItemTitle;
				menu.add( 4, adapterMenuInfo.position, 0, shortTitle );
			}
		}
	}
	/**
	 * Dialog 0 comes from DialogFactory, 2 is the track info dialog and 3 is an indeterminate wait
	 * dialog whose cancel listener is given this activity; other ids go to the superclass.
	 * showDialog creates each one once, and onPrepareDialog refills it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch ( id ) {
		case 0:
			dialog = DialogFactory.create( this );
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from( this);
			int layoutID = R.layout.audio_track_info;
			trackInfoView = factory.inflate( layoutID, null );
			dialog = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogClickListener2( this ) )
					.setOnCancelListener( new DialogCancelListener3( this ) )
					.create();
			break;
		case 3:
			ProgressDialog waitDialog = new ProgressDialog( this );
			dialog = waitDialog;
			int textMessage = R.string.getting_track_info; 
			String waitMessage = getString( textMessage );
			CharSequence message = waitMessage;
			waitDialog.setMessage( message );
			boolean indeterminate = true;
			waitDialog.setIndeterminate( indeterminate );
			waitDialog.setOnCancelListener( new TaskCancelListener( this ) );
			break;
		default:
			dialog = super.onCreateDialog( id );		
		}
		return dialog;
	}
	/**
	 * Inflates the list menu and then the default menu into the same menu. Share is wired only
	 * when the provider is enabled. The refresh item is kept and cached only when needRefresh is
	 * set, and deferred progress starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int res = R.menu.radio_list_options_menu;
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate( res , menu );
		if ( shareProviderEnabled ) {
			int id = R.id.share;
			MenuItem menuItem = menu.findItem( id );
			if ( menuItem != null ) {
				ShareActionProvider sap = (ShareActionProvider) menuItem.getActionProvider();
				if ( sap != null ) {
					sap.setShareHistoryFileName( "share_history.xml" );
					Intent shareIntent = createShareIntent();
					sap.setShareIntent( shareIntent );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}
		int options = R.menu.default_options_menu;
		menuInflater.inflate( options, menu );
		if ( needRefresh ) {
			int refreshId = R.id.refresh;
			refreshItem = menu.findItem( refreshId );
			if ( refreshInProgress ) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu( menu );
	}
	/**
	 * Cancels the running info loader, drops the pending item and the service reference, and
	 * clears the album art drawables before releasing the view.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy( this );
		super.onDestroy();
		AudioService service = audioService;
		if ( trackInfoLoader != null ) {
			trackInfoLoader.cancel(true);	
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if ( albumArtView != null ) {
			albumArtView.setImageDrawable( null );
			albumArtView.setBackgroundDrawable( null );
			albumArtView = null;
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// listOffset maps the row to a playlist index; a negative index starts nothing.
		int index = listOffset + position;
		if ( index >= 0 ) {
			playTrack( index );
		}
		super.onListItemClick( l, v, position, id );
	}
	/**
	 * Items handled here return true; otherwise ThemeHelper and then the superclass are asked, in
	 * that order, and the first true answer stops the chain.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		boolean others2;
		switch ( item.getItemId() ) {
		case R.id.stop:
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity( shareIntent );
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode( PlaylistMode.SHUFFLE, null );
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode( PlaylistMode.SEQUENTIAL, null );
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode( RepeatMode.OFF, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode( RepeatMode.ONE_TRACK, null );
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode( RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if ( playlist != null ) {
				AudioService service = audioService;
				// The service keeps the index of the track it plays in the shared playlist.
				int index = playlist.getCurrentIndex();
				// An invalid index such as -1 skips the scroll and falls through to the
				// no-current-track toast.
				if ( playlist.isValidIndex( index ) ) {
					getListView().setSelection( index - listOffset );
					handled = true;
					break;
				}
			}
			String message = getString( R.string.no_current_track );
			int  duration = Toast.LENGTH_LONG;
			Toast.makeText( this, message, duration).show();
			handled = true;
			break;
		}
		others2 = handled || ThemeHelper.handleOptionsItem( this, item ) || super.onOptionsItemSelected( item );		
		return others2;
	}
	@Override
	protected void onPause() {
		ActivityTracker.onPause( this);
		super.onPause();
		// The list position is saved on every pause, so updateListAdapter can restore it after a
		// reload.
		saveListPosition();
		retainingConfig = false;
	}
	/**
	 * Dialog 2 fills the title, with a no-title fallback, and for artist, album, year, shoutcast
	 * and description shows the heading, line and text only when the value is non-empty. Dialog 3
	 * starts a loader chosen by the pending item: live streams use LiveInfoTask, assets
	 * AssetInfoTask and other items RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog( id, dialog );
		if ( id == 2 ) {
			if ( showingTrackInfo  &&  trackInfoView != null ) {
				int titleId = R.id.title_text;
				TextView titleText = (TextView) trackInfoView.findViewById( titleId );
				if ( titleText != null ) {
					String title = trackInfoTitle;
					if ( title == null  ||  title.length() <= 0 ) {
						int res = R.string.track_has_no_title;
						title = getString( res );
					}
					titleText.setText( title );
				}
				int headingId = R.id.artist_heading;
				View heading = trackInfoView.findViewById( headingId );
				int lineId = R.id.artist_line;
				View line = trackInfoView.findViewById( lineId );
				int textId = R.id.artist_text;
				TextView text = (TextView) trackInfoView.findViewById( textId );
				String artist = trackInfoArtist;
				if ( artist != null  &&  artist.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( text != null ) {
						text.setText( artist );
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( text != null ) {
						text.setVisibility(View.GONE);
					}
				}
				headingId = R.id.album_heading;
				heading = trackInfoView.findViewById( headingId );
				lineId = R.id.album_line;
				line = trackInfoView.findViewById( lineId );
				textId = R.id.album_text;
				text = (TextView) trackInfoView.findViewById( textId );
				String album = trackInfoAlbum;
				if ( album != null  &&  album.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( text != null ) {
						text.setText( album );
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( text != null ) {
						text.setVisibility(View.GONE);
					}
				}
				headingId = R.id.year_heading;
				heading = trackInfoView.findViewById( headingId );
				lineId = R.id.year_line;
				line = trackInfoView.findViewById( lineId );
				textId = R.id.year_text;
				text = (TextView) trackInfoView.findViewById( textId );
				String year = trackInfoYear;
				if ( year != null  &&  year.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( text != null ) {
						text.setText( year );
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( text != null ) {
						text.setVisibility(View.GONE);
					}
				}
				headingId = R.id.shoutcast_heading;
				heading = trackInfoView.findViewById( headingId );
				lineId = R.id.shoutcast_line;
				line = trackInfoView.findViewById( lineId );
				textId = R.id.shoutcast_text;
				text = (TextView) trackInfoView.findViewById( textId );
				String shoutcast = trackInfoShoutcast;
				if ( shoutcast != null  &&  shoutcast.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( text != null ) {
						text.setText( shoutcast );
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( text != null ) {
						text.setVisibility(View.GONE);
					}
				}
				headingId = R.id.description_heading;
				heading = trackInfoView.findViewById( headingId );
				lineId = R.id.description_line;
				line = trackInfoView.findViewById( lineId );
				textId = R.id.description_text;
				text = (TextView) trackInfoView.findViewById( textId );
				String description = trackInfoDescription;
				if ( description != null  &&  description.length() > 0 ) {
					if ( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if ( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if ( text != null ) {
						text.setText( description );
						text.setVisibility(View.VISIBLE);
						int scrollViewId = R.id.scrollview;
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById( scrollViewId );
						if ( scrollView != null ) {
							ScrollToPositionRunnable2 runnable = new ScrollToPositionRunnable2( this, scrollView );
							// Posting defers the scroll restore until the queued work ahead of it
							// on the UI thread has run, after the dialog content is set.
							scrollView.post( runnable);
						}
					}
				}
				else {
					if ( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if ( line != null ) {
						line.setVisibility(View.GONE);
					}
					if ( text != null ) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if ( id == 3 ) {	
			if ( pendingTrackItem != null ) {
				AudioItem audioItem = pendingTrackItem;
				boolean isStream = audioItem.getType().isLiveStream();
				// The pending item stays set while the loader runs, so onSaveInstanceState can
				// still parcel it.
				pendingTrackItem = audioItem;
				if ( isStream ) {
					MetadataListener listener = new MetadataListener( this, audioItem );
					LiveInfoTask loader = new LiveInfoTask( listener );
					trackInfoLoader = loader;
					String uri = audioItem.getUri();
					loader.execute( uri );
				}
				else {
					TrackInfoListener2 listener = new TrackInfoListener2( this, audioItem );
					boolean isLocal = audioItem.isAsset();
					if ( isLocal ) {
						AssetInfoTask loader = new AssetInfoTask( listener );
						trackInfoLoader = loader;
						try {
							String trackFile = audioItem.getUri();
							String parentFolder = (playlist != null) ? playlist.getFolder() : null;
							String assetPath = trackFile;
							// For example, folder "a" and URI "t.mp3" give "a/t.mp3"; a null or
							// empty folder uses the URI as it is.
							if ( parentFolder != null  &&  !"".equals( parentFolder ) ) {
								assetPath = parentFolder +"/" + assetPath;
							}
							AssetFileDescriptor descriptor = getAssets().openFd( assetPath );
							loader.execute( descriptor );
						}
						catch ( IOException e ) {	
							// When the asset cannot be opened, the loader and pending item are
							// cleared and the dialog is shown through ShowTrackInfoRunnable on the
							// UI handler.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if ( uiHandler != null ) {
								ShowTrackInfoRunnable runnable =
										new ShowTrackInfoRunnable( this, audioItem );
								uiHandler.post( runnable );
							}
						}
					}
					else {
						RemoteInfoTask loader = new RemoteInfoTask( listener );
						trackInfoLoader = loader;
						String uri = audioItem.getUri();
						loader.execute( uri );
					}
				}
			}
			else if ( uiHandler != null ) {
				// Without a pending item, for example after the activity was recreated, an error
				// runnable is posted instead.
				TrackInfoErrorRunnable2 runnable =
						new TrackInfoErrorRunnable2( this);
				uiHandler.post( runnable );
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu( menu );
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists refresh here: an EXPANDED status expands again, a SAVED status
		// loads with a one-day maximum age, and other statuses do nothing.
		if ( playlistExpandable ) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio124483_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED ) {
				// one day
				long checkInterval = 86400000L;
				loadPlaylist( checkInterval );
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState );
		// The state is kept until onResume, which applies it once and clears it.
		Parcelable parcelable = savedInstanceState.getParcelable( "listState" );
		listState = parcelable;
	}
	@Override
	protected void onResume() {
		super.onResume();
		if ( listState != null ) {
			getListView().onRestoreInstanceState( listState );
			listState = null;
		}
		ActivityTracker.onResume( this);
	}
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;		
		return super.onRetainNonConfigurationInstance();		
	}
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState( bundle );
		// The list state is saved under the same key onRestoreInstanceState reads.
		Parcelable parcelable = getListView().onSaveInstanceState();
		listState = parcelable;
		bundle.putParcelable( "listState", parcelable );
		if ( pendingTrackItem != null ) {
			bundle.putParcelable( "GettingTrackInfo", pendingTrackItem );
		}
		bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is saved only while dialog 2 is showing; otherwise onCreate reads the
		// default 0.
		if ( showingTrackInfo  &&  trackInfoView != null ) {
			int id = R.id.scrollview;
			View view = trackInfoView.findViewById( id );
			if ( view != null ) {
				int scrollY = view.getScrollY();
				trackInfoScrollY = scrollY;
				bundle.putInt( "TrackInfoScrollY", scrollY );
			}
		}
		// These keys match the ones onCreate reads back.
		String key = "TrackInfoTitle";
		String value = trackInfoTitle;
		bundle.putString( key, value );
		key = "TrackInfoAlbum";
		value = trackInfoAlbum;
		bundle.putString( key, value );
		key = "TrackInfoArtist";
		value = trackInfoArtist;
		bundle.putString( key, value );
		key = "TrackInfoYear";
		value = trackInfoYear;
		bundle.putString( key, value );
		key = "TrackInfoShoutcast";
		value = trackInfoShoutcast;
		bundle.putString( key, value );
		key = "TrackInfoDescription";
		value = trackInfoDescription;
		bundle.putString( key, value );
		String str = "StartProgressWhenActionReady";
		boolean refreshInProgress = this.refreshInProgress;
		bundle.putBoolean( str, refreshInProgress );
		str = "NeedRefreshAction";
		boolean refresh = needRefresh;
		bundle.putBoolean( str, refresh );
		str = "PlaylistIsExpandable";
		boolean expandable = playlistExpandable;
		bundle.putBoolean( str, expandable );
		str = "StatusText";
		String statusText = this.statusText;
		bundle.putString( str, statusText );
	}
	/**
	 * Binds the audio service only when no bind is in effect or pending, binds the cache service,
	 * and registers each receiver only while its field is null, so repeated starts do not register
	 * twice. It ends with updateNowPlaying so the screen matches a service that is already
	 * running.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart( this );
		ActionBar actionBar = getSupportActionBar();
		ThemeHelper.updateActionBar( actionBar, contextMenuStatus );
		playerType = PodcastPreferences.getPlayerType( this );
		if ( !serviceBinding  &&  !serviceBindRequested ) {
			serviceBindRequested = true;
			Intent intent = new Intent( "com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3 );
			int flags = BIND_AUTO_CREATE;
			bindService( intent, playerConnection, flags );
		}
		// The cache service keeps the rows' cache state; onStop unbinds it.
		if ( !cacheServiceBound ) {
			cacheServiceBound = true;
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
		}
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.Garvalix.CoranRadio.broadcast.STATE_CHANGED" );
			filter.addAction( "com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.Garvalix.CoranRadio.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new Radio124483$AudioServiceReceiver( this );
			if ( audioServiceReceiver != null ) {
				registerReceiver( audioServiceReceiver, filter );
			}
		}
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.Garvalix.CoranRadio.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new Radio124483$SetRingtoneReceiver( this );
			if ( ringtoneReceiver != null ) {
				registerReceiver( ringtoneReceiver, filter );
			}
		}
		if ( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new Radio124483$PlaylistManagerReceiver( this );
			if ( playlistManagerReceiver != null ) {
				registerReceiver( playlistManagerReceiver, filter );
			}
		}
		updateNowPlaying();
	}
	@Override
	protected void onStop() {
		super.onStop();
		if ( playlistExpandable ) {
			// The list is saved only when the manager is not already saving or expanding, since an
			// expansion saves the list itself.
			if ( !Radio124483_PlaylistManager.isSavingOrExpanding( this ) ) {
				savePlaylist();
			}
		}
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		// Unbinds whenever a bind was requested, even one still pending, and clears both flags so
		// the next onStart binds again.
		if ( serviceBinding  ||  serviceBindRequested ) {
			unbindService( playerConnection );
			serviceBinding = false;
			serviceBindRequested = false;
		}
		if ( cacheServiceBound ) {
			unbindService( cacheConnection );
			cacheServiceBound = false;
		}
		if ( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Cached views are cleared so setTrackTitle and the Stopped handler look them up again,
		// and updateNowPlaying resets the title on the next start.
		trackTitleView = null;
		progressSeekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop( this );
	}
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}
}
