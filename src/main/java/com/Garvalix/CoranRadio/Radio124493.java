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
import android.view.View.OnClickListener;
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
 * Handles clicks from the control buttons itself: onClick dispatches on the view id to play,
 * pause, stop, previous, next, shuffle and repeat. List rows go through onListItemClick and long
 * presses through the context menu methods.
 */
public class Radio124493 extends SherlockListActivity implements OnClickListener
{
   private static boolean enabled = true;
   private static ThemeResolver actionBarHelper = new ThemeResolver();
   /**
    * Created on the thread that builds the activity, so runnables posted from onPrepareDialog run
    * there after the current callback has returned rather than inside it.
    */
   private final Handler handler = new Handler();
   
   /**
    * Offset between list rows and playlist indices: a playlist index is the row plus listOffset,
    * and goto_current_track subtracts it again to get back to a row.
    */
   private int listOffset = 0;
   /**
    * -1 means not resolved yet; onCreate fills it from ThemeHelper once, and the same id then
    * styles the action bar in onStart and picks the station name for share texts.
    */
   int themeId = -1;
   /**
    * Display rotation recorded at the end of onCreate; it stays -1 when no default display was
    * returned.
    */
   private int rotation = -1;
   private boolean retainingInstance;
   /**
    * Parcelled list scroll state. It is saved in onSaveInstanceState, picked up in
    * onRestoreInstanceState, applied once in onResume and then cleared so that a later resume does
    * not jump back to it.
    */
   private Parcelable listState;

   /**
    * Set when a progress spinner is requested before the refresh menu item exists;
    * onCreateOptionsMenu replays the request once the item is found. It is also saved in the
    * instance state, so a spinner requested before a rotation comes back afterwards.
    */
   private boolean progressPending;
   /**
    * Whether the refresh menu item is kept. It is set only for an expandable playlist; otherwise
    * onCreateOptionsMenu removes the item and refreshItem stays null.
    */
   private boolean needRefreshAction;
   /**
    * True when the track resources describe a playlist that the PlaylistManager service has to
    * expand. It switches onCreate, onRestart and onStop between the manager path and the directly
    * built playlist.
    */
   private boolean playlistExpandable;
   /**
    * Refresh item from the current options menu, null before onCreateOptionsMenu runs or when
    * refresh is removed. Progress spinners are shown as its action view.
    */
   private MenuItem refreshItem;
   /**
    * True only on a fresh launch with no saved bundle; updateList uses it to auto-play track 0 at
    * most once and then clears it.
    */
   boolean initialSync;
   
   /**
    * Re-read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   private TextView titleView;
	private ImageView albumArt;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   SeekBar progressBar;
   TextView timeView;
   
   /**
    * One Toast reused by showToast, so a new message replaces the text of the same toast instead
    * of queueing another one behind it.
    */
   private Toast toast = null;
   /**
    * Bound player service, null while unbound; the code here tests it before each use.
    */
   AudioService audioService;
   /**
    * Bound cache service, null while unbound. The context menu download and delete entries fall
    * back to starting AudioCacheService with an intent when it is null.
    */
   AudioCacheService cacheService;
   /**
    * Set before bindService is called, so onStart binds only once; onStop clears it after
    * unbinding.
    */
   boolean cacheBound;
   /**
    * Playlist shown in the list and handed to the service on play. It is replaced wholesale when
    * the PlaylistManager reports a load or an expansion.
    */
   Playlist playlist;
   
   AsyncLoadTask pendingTask;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private AudioServiceReceiver audioReceiver;
   
   boolean serviceBound = false;
   /**
    * Works together with serviceBound: onStart binds only when both are false, and onStop unbinds
    * when either is true and then clears both, which also covers a bind that has not connected
    * yet.
    */
   private boolean bindRequested = false;
   /**
    * Gate the context menu entries: each group is added in onCreateContextMenu and acted on in
    * onContextItemSelected only while its flag is true. A ringtone also needs phone service.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean showShare = false;

   boolean uiFlag = false;
   
   /**
    * Track info dialog state. It goes into the instance state bundle so the dialog text and scroll
    * position come back after a configuration change, and onPrepareDialog reads the strings to
    * fill the dialog.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched. It must be set before showDialog(PROGRESS_DIALOG_LOADING),
    * because onPrepareDialog reads it to choose a loader.
    */
   AudioItem trackInfoItem;
   /**
    * Running info loader, kept so onDestroy can cancel it.
    */
   TrackInfoTask trackInfoLoader;
   /**
    * Dialog content view, inflated in onCreateDialog and reused by onPrepareDialog and
    * onSaveInstanceState to reach its fields and scroll view.
    */
   private View trackInfoView;
   private CacheUpdateTask trackInfoTask;
   int trackInfoScrollY;
   /**
    * Last text given to setTrackTitle. It is kept even when no title view exists, so it can be
    * saved, restored and compared with the no_track string.
    */
   String statusText;

   /**
    * Dialog id for the indeterminate "getting track info" dialog. Preparing that dialog starts the
    * loader for trackInfoItem.
    */
   private static final int PROGRESS_DIALOG_LOADING = 3;

   // Service connection

   private ServiceConnection playerConnection = new RadioServiceConnectionAlt( this );

   /**
    * The same connection instance has to be passed to bindService and unbindService, so each
    * connection is created once per activity and reused for every bind and unbind.
    */
   private ServiceConnection cacheConnection = new CacheServiceConnectionAlt4( this );

   // Blinks the time text while playback is paused
   ProgressTimer playbackController = new ProgressTimer( new BlinkRunnableAlt( this ) );

   /**
    * Two timers drive the time text. playbackController starts blinking on Paused and stops on
    * Preparing, Playing and Stopped, after which the time view is made visible again. This
    * runnable is posted 1000 ms after updatePlaybackUi finds the service playing.
    */
   Runnable positionUpdater = new ProgressUpdaterAlt2( this );

   /**
    * The keys written here are read back in onCreate and onRestoreInstanceState; if a key is
    * renamed on only one side, that value is dropped on rotation.
    */
   @Override
   public void onSaveInstanceState( Bundle outState )
   {
      super.onSaveInstanceState( outState );
      
      listState = getListView().onSaveInstanceState();
      outState.putParcelable( "listState", listState );
      
      // Written only when non-null. On restore an absent key reads as null, so both cases
      // round-trip.
      if ( trackInfoItem != null )
      {
         outState.putParcelable( "GettingTrackInfo", trackInfoItem );
      }
      outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
      
      // The scroll offset is captured only while the info dialog is showing; otherwise the key is
      // absent and onCreate reads the default 0.
      if ( showingTrackInfo && trackInfoView != null )
      {
         final View view = trackInfoView.findViewById( R.id.scrollview );
         
         if ( view != null )
         {
            trackInfoScrollY = view.getScrollY();
            outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
         }
      }
      outState.putString( "TrackInfoTitle", trackInfoTitle );
      outState.putString( "TrackInfoAlbum", trackInfoAlbum );
      outState.putString( "TrackInfoArtist", trackInfoArtist );
      outState.putString( "TrackInfoYear", trackInfoYear );
      outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
      outState.putString( "TrackInfoDescription", trackInfoDescription );

      // Spinner and refresh flags are saved so that a rotation during an expansion keeps the
      // spinner pending until the new options menu exists.
      outState.putBoolean( "StartProgressWhenActionReady", progressPending );
      outState.putBoolean( "NeedRefreshAction", needRefreshAction );
      outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
      outState.putString( "StatusText", statusText );
   }

   /**
    * Order matters here. Controls are inflated and wired first, then the theme, then the restored
    * state, and only then is the playlist chosen, because the playlist load reads the restored
    * showingTrackInfo and trackInfoItem.
    */
   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      setContentView( R.layout.audio_list );

      // The stub is found only the first time. Once inflated it is replaced in the hierarchy and
      // findViewById returns null, so the controls are never inflated twice.
      ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
      
      if ( stub != null )
      {
         stub.setLayoutResource( R.layout.radio_controls );
         // NO_ID keeps the root id from the inflated layout instead of replacing it with the
         // stub's inflated id.
         stub.setInflatedId( View.NO_ID );
         View view = stub.inflate();
         
         if ( view == null )
         {
            stub.setVisibility( View.GONE );
         }
         else
         {
            TextView textView = (TextView) view.findViewById( R.id.track_title );

            // A parse failure leaves the title in its default colour; the exception is dropped so
            // startup carries on.
            try
            {
               if ( textView != null )
               {
                  textView.setTextColor( ColorParser.parseColor( "#bebebe" ) );
               }
            }
            catch ( IllegalArgumentException e )
            {
            }
         }
      }
      
      // Each button is looked up only when not already cached and wired only when the layout has
      // it, so a layout missing one of them still works.
      if ( playButton == null )
      {
         playButton = (ImageButton) findViewById( R.id.play );
      }
      
      if ( playButton != null )
      {
         playButton.setOnClickListener( this );
      }
      
      if ( pauseButton == null )
      {
         pauseButton = (ImageButton) findViewById( R.id.pause );
      }
      
      if ( pauseButton != null )
      {
         pauseButton.setOnClickListener( this );
      }
      
      if ( stopButton == null )
      {
         stopButton = (ImageButton) findViewById( R.id.stop );
      }
      
      if ( stopButton != null )
      {
         stopButton.setOnClickListener( this );
      }

      if ( themeId == -1 )
      {
         themeId = ThemeHelper.getThemeId( this );
      }

      ActionBar actionBar = getSupportActionBar();
      
      if ( actionBar != null )
      {
         // The action bar is set up with a resource resolved for "list", then themed with the id
         // resolved just above.
         ThemeHelper.setupActionBar( actionBar, false, actionBarHelper.resolve( this, "list" ) );
         ThemeHelper.applyTheme( this, actionBar, themeId );
      }

      ListView listView = getListView();
      
      // Long presses on list rows now reach onCreateContextMenu.
      registerForContextMenu( listView );

      initialSync = ( savedInstanceState == null );

      if ( savedInstanceState != null )
      {
         showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
         trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
         trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
         trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
         trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
         trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
         trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
         trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
         trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

         // The last title text is written back onto the freshly inflated title view.
         statusText = savedInstanceState.getString( "StatusText" );
         if ( statusText != null )
         {
            setTrackTitle( statusText );
         }

         progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
         needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
         playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
      }

      // When the manager is idle, this activity decides how to obtain the playlist. When the
      // manager is already loading or expanding, its later broadcast delivers the playlist
      // instead.
      if ( !Radio124493_PlaylistManager.isLoadingOrExpanding( this ) )
      {
         // Determine whether the playlist can be expanded from the track resources

         playlistExpandable = Playlist.isExpandable( this, R.array.Radio124493_track_types, R.array.Radio124493_track_files );
         
         // An expandable playlist also turns on the refresh action, so the user can run the
         // expansion again from the menu.
         if ( playlistExpandable )
         {
            needRefreshAction = true;
            
            // Maximum age of the saved playlist file
            
            long showIfOlderThan = !showingTrackInfo && ( trackInfoItem == null ) ? 86400000L : 0L;
            
            // Age limit example: a fresh launch with no track info pending passes 86400000 ms (one
            // day); with the info dialog showing or an item pending, 0 is passed.
            loadPlaylist( showIfOlderThan );
         }
         else
         {
            // A non-expandable playlist is built synchronously from the four resource arrays, with
            // repeat off and the remembered playlist mode, and bound to the list at once.
            playlist = new PlaylistBuilder( this ).setName( "Radio124493/radio_playlist_504414_378700_124493" ).
                                                         setTracks( this, R.array.Radio124493_track_files, R.array.Radio124493_track_titles,
                                                         R.array.Radio124493_track_descriptions, R.array.Radio124493_track_types ).
                                                         setSource( PlaylistSource.AUTOMATIC ).setPlaylistMode( getPlaylistMode() ).setRepeatMode( RepeatMode.OFF ).
                                                         setOwner( getClass().getName() ).build();

            updateList( listView );
         }
      }
      else
      {
         // With no bundle there are no restored flags, so they are recomputed from the resources;
         // on a restore the bundle values read earlier stay.
         if ( savedInstanceState == null )
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Radio124493_track_types, R.array.Radio124493_track_files );
         }

         // showProgressAction only records the request at this point, because refreshItem is not
         // set until onCreateOptionsMenu runs.
         if ( Radio124493_PlaylistManager.isExpanding( this ) )
         {
            showProgressAction();
         }
      }

      // Volume keys should control stream music
      setVolumeControlStream( AudioManager.STREAM_MUSIC );

      // ActivityTracker receives each lifecycle callback of this activity, starting here with the
      // content layout.
      ActivityTracker.onCreate( this, (LinearLayout) findViewById( R.id.contentLayout ) );
      ActivityHelper.init( this );
      
      Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
      
      if ( display != null )
      {
         rotation = display.getRotation();
      }
   }
   
   /**
    * Runs after onStart and before onResume, so the state picked up here is applied to the list in
    * onResume.
    */
   @Override
   protected void onRestoreInstanceState( Bundle savedInstanceState )
   {
      super.onRestoreInstanceState( savedInstanceState );
      
      listState = savedInstanceState.getParcelable( "listState" );
   }
   
   @Override
   protected void onResume()
   {
      super.onResume();
      
      if ( listState != null )
      {
         ListView listView = getListView();
         
         listView.onRestoreInstanceState( listState );
         listState = null;
      }
      ActivityTracker.onResume( this );
   }
   
   @Override
   public Object onRetainNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainNonConfigurationInstance();
   }
   
   @Override
   protected void onStart()
   {
      super.onStart();
      
      ActivityTracker.onStart( this );
  
      ThemeHelper.updateActionBar( getSupportActionBar(), themeId );
      
      playerType = PodcastPreferences.getPlayerType( this );
      
      // bindRequested prevents a second bind while the first is still connecting. The START intent
      // also carries the player type extra.
      if ( !serviceBound && !bindRequested )
      {
         // Bind service
         
         bindRequested = true;

         Intent intent = new Intent( "com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class );
         
         intent.putExtra( "com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3 );
         bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
      }
      // The offline cache, unbound again in onStop.
      if ( !cacheBound )
      {
         cacheBound = true;
         bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
      }
      
      // Each receiver is registered only after onStop has unregistered and cleared it, so every
      // registration pairs with exactly one unregisterReceiver call.
      if ( audioReceiver == null )
      {
         IntentFilter filter = new IntentFilter( "com.Garvalix.CoranRadio.broadcast.STATE_CHANGED" );
         
         filter.addAction( "com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         filter.addAction( "com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED" );
         filter.addAction( "com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED" );
         filter.addAction( "com.Garvalix.CoranRadio.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         
         audioReceiver = new AudioServiceReceiver();
         if ( audioReceiver != null )
         {
            registerReceiver( audioReceiver, filter );
         }
      }
      if ( ringtoneReceiver == null )
      {
         IntentFilter filter = new IntentFilter( "com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET" );
         
         filter.addAction( "com.Garvalix.CoranRadio.SetRingtoneService.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         
         ringtoneReceiver = new SetRingtoneReceiver();
         if ( ringtoneReceiver != null )
         {
            registerReceiver( ringtoneReceiver, filter );
         }
      }
      
      // Listens for the manager's loaded, not loaded, saved, expanded and error broadcasts.
      if ( playlistReceiver == null )
      {
         IntentFilter filter = new IntentFilter( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.broadcast.PLAYLIST_LOADED" );
         
         filter.addAction( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
         filter.addAction( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.broadcast.PLAYLIST_SAVED" );
         filter.addAction( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
         filter.addAction( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.broadcast.ERROR" );
         filter.addCategory( Intent.CATEGORY_DEFAULT );
         
         playlistReceiver = new PlaylistManagerReceiver();
         if ( playlistReceiver != null )
         {
            registerReceiver( playlistReceiver, filter );
         }
      }
      
      // Refreshes title, time and buttons from the service; it changes nothing while audioService
      // is null.
      updatePlaybackUi();
   }

   @Override
   protected void onPause()
   {
      ActivityTracker.onPause( this );
      
      super.onPause();
      
      // Runs on every pause, so the list position that updateList restores is the most recent one.
      savePosition();
      
      retainingInstance = false;
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      
      // Expandable playlists are written back unless the manager is already saving or expanding,
      // so a second job on the same file name is not queued.
      if ( playlistExpandable && !Radio124493_PlaylistManager.isSavingOrExpanding( this ) )
      {
         savePlaylist();
      }
      
      if ( trackInfoTask != null )
      {
         trackInfoTask.cancel( true );
         trackInfoTask = null;
      }
      // The same connection object given to bindService is passed here; bindRequested is included
      // because the bind may not have connected yet.
      if ( serviceBound || bindRequested )
      {
         unbindService( playerConnection );
         serviceBound = false;
         bindRequested = false;
      }
      if ( cacheBound )
      {
         unbindService( cacheConnection );
         cacheBound = false;
      }
      if ( audioReceiver != null )
      {
         unregisterReceiver( audioReceiver );
         audioReceiver = null;
      }
      if ( ringtoneReceiver != null )
      {
         unregisterReceiver( ringtoneReceiver );
         ringtoneReceiver = null;
      }
      if ( playlistReceiver != null )
      {
         unregisterReceiver( playlistReceiver );
         playlistReceiver = null;
      }
      
      // Cached views are dropped so they are looked up again. updatePlaybackUi rewrites the title
      // only when titleView is null, which makes the next onStart refresh it.
      titleView = null;
      progressBar = null;
      
      // refreshItem belongs to the current menu, so any spinner is removed and progressPending
      // reset as the activity leaves the screen.
      hideProgressAction();
  
      ActivityTracker.onStop( this );
   }
   
   @Override
   protected void onDestroy()
   {
      ActivityTracker.onDestroy( this );

      super.onDestroy();
      
      if ( trackInfoLoader != null )
      {
         trackInfoLoader.cancel( true );
         trackInfoLoader = null;
      }
      trackInfoItem = null;
      audioService = null;
      
      if ( albumArt != null )
      {
         albumArt.setImageDrawable( null ); // Release graphic memory
         albumArt.setBackgroundDrawable( null );
         albumArt = null;
      }
   }

   /**
    * Rows map to playlist indices by adding listOffset; a negative result is ignored, and play
    * starts before the base class sees the click.
    */
   @Override
   protected void onListItemClick( ListView listView, View view, int position, long id )
   {
      int trackPosition = position + listOffset;

      if ( trackPosition >= 0 )
      {
         playTrack( trackPosition );
      }
      super.onListItemClick( listView, view, position, id );
   }

   @Override
   public void onBackPressed()
   {
      ActivityTracker.onBackPressed( this );
      super.onBackPressed();
   }
   
   /**
    * When the activity returns from stopped, the manager's last status decides the refresh:
    * EXPANDED re-runs the expansion, SAVED reloads the file with a one-day age limit, and any
    * other status keeps the current playlist.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if ( playlistExpandable )
      {
         ActivityTracker.onRestart();

         PlaylistStatus status = Radio124493_PlaylistManager.readStatus( this );

         if ( status == PlaylistStatus.EXPANDED )
         {
            expandPlaylist();
         }
         else
         {
            if ( status == PlaylistStatus.SAVED )
            {
               loadPlaylist(86400000L /*milliseconds*/);
            }
         }
      }
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

/*
 * AudioPlayer API
 */

   final PlaylistMode getPlaylistMode()
   {
      // The mode saved by setPlaylistMode; without one, the playlist's or the service's.
      String savedMode = getSharedPreferences( "com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE ).getString( "PLAYLIST_MODE", null );
      // valueOf throws IllegalArgumentException for a stored name that is not a PlaylistMode
      // constant. setPlaylistMode stores name(), so its own values round-trip.
      PlaylistMode playlistMode = ( savedMode == null ) ? null : PlaylistMode.valueOf( savedMode );

      // SEQUENTIAL is returned only when nothing is stored and there is neither a playlist nor a
      // bound service. Example: nothing stored, a null playlist and a bound service gives the
      // service's mode.
      if ( playlistMode == null )
      {
         if ( playlist != null )
         {
            playlistMode = playlist.getPlaylistMode();
         }
         else
         {
            if ( audioService != null )
            {
               playlistMode = audioService.getPlaylistMode();
            }
            else
            {
               playlistMode = PlaylistMode.SEQUENTIAL;
            }
         }
      }
      return playlistMode;
   }

   /**
    * Looks the view up lazily; when the layout has no time_current view the text is dropped.
    */
   void setTimeText( String timeText )
   {
      if ( timeView == null )
      {
         timeView = (TextView) findViewById( R.id.time_current );
      }
      if ( timeView != null )
      {
         timeView.setText( timeText );
      }
   }

   /**
    * The text is stored first so that statusText is kept even when no title view is found.
    */
   private void setTrackTitle( String titleText )
   {
      statusText = titleText;
      
      if ( titleView == null )
      {
         titleView = (TextView) findViewById( R.id.track_title );
      }
      if ( titleView != null )
      {
         titleView.setText( titleText );
      }
   }
   
   /**
    * Builds the share text for an item. Example: title "T", artist "A", year "Y" gives "T (A, Y)".
    * An empty artist gives "T (Y)". A shareable URI is appended after a space. An item with no
    * title falls back to its URI. A non-empty result is wrapped in the listening_to string; an
    * empty one is returned as an empty string.
    */
   private String getNowPlayingText( AudioItem audioItem )
   {
      String nowPlaying = "";
      
      if ( audioItem != null )
      {
         nowPlaying = audioItem.getTitle();
         
         if ( ( nowPlaying != null ) && ( nowPlaying.length() > 0 ) )
         {
            final String artistTitle = audioItem.getArtist();
            final String albumTitle = audioItem.getAlbum();
            final String yearTitle = audioItem.getYear();
            boolean isArtistTitle = false;
            
            if ( ( artistTitle != null ) && ( artistTitle.length() > 0 ) )
            {
               isArtistTitle = true;
            }
            boolean isAlbumTitle = false;
            
            if ( ( albumTitle != null ) && ( albumTitle.length() > 0 ) )
            {
               isAlbumTitle = true;
            }
            boolean isYearTitle = false;
            
            if ( ( yearTitle != null ) && ( yearTitle.length() > 0 ) )
            {
               isYearTitle = true;
            }
            
            // The parentheses are added only if at least one part is non-empty. With artist A,
            // album B and year Y the result is "T (A, B, Y)"; with no artist it is "T (B, Y)".
            if ( isArtistTitle || isAlbumTitle || isYearTitle )
            {
               nowPlaying += " (";
               
               if ( isArtistTitle )
               {
                  nowPlaying += artistTitle;
                  
                  if ( isAlbumTitle )
                  {
                     nowPlaying += ", " + albumTitle;
                  }
                  if ( isYearTitle )
                  {
                     nowPlaying += ", " + yearTitle;
                  }
               }
               else
               {
                  if ( isAlbumTitle )
                  {
                     nowPlaying += albumTitle;
                     
                     if ( isYearTitle )
                     {
                        nowPlaying += ", " + yearTitle;
                     }
                  }
                  else
                  {
                     if ( isYearTitle )
                     {
                        nowPlaying += yearTitle;
                     }
                  }
               }
               nowPlaying += ")";
            }
            // Only a titled item gets its URI appended, because an untitled one already uses its
            // URI as the whole text.
            if ( audioItem.showsUri() )
            {
               if ( nowPlaying.length() > 0 )
                  nowPlaying += " ";
               nowPlaying += audioItem.getUri();
            }
         }
         else
         {
            String titleString = audioItem.getUri();
            
            if ( ( titleString != null ) && ( titleString.length() > 0 ) )
            {
               nowPlaying = audioItem.getUri();
            }
            else
            {
               nowPlaying = "";
            }
         }
      }
      
      if ( nowPlaying.length() == 0 )
      {
         return "";
      }
      return getString( R.string.listening_to, nowPlaying );
   }
   
   /**
    * Applies the mode to the service and to the local playlist, each only when present, then
    * stores its name under REPEAT_MODE using commit, which writes before returning. Menu choices
    * pass a null message to stay silent; the repeat box passes one to show a toast.
    */
   private void setRepeatMode( RepeatMode newMode, String message )
   {
      if ( audioService != null )
      {
         audioService.setRepeatMode( newMode );
      }
      if ( playlist != null )
      {
         playlist.setRepeatMode( newMode );
      }

      SharedPreferences savedPreferences = getSharedPreferences( "com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE );
      if ( savedPreferences != null )
      {
         SharedPreferences.Editor editor = savedPreferences.edit();
         if ( editor != null )
         {
            editor.putString( "REPEAT_MODE", newMode.name() );
            editor.commit();
         }
      }
      if ( ( message != null ) && ( message.length() > 0 ) )
      {
         showToast( message );
      }
   }

   /**
    * The service may hold its own playlist object, so the mode is set on both that and the local
    * playlist. The stored name is what getPlaylistMode returns from then on, even after the
    * playlist is replaced.
    */
   private void setPlaylistMode( PlaylistMode newMode, String message )
   {
      if ( playlist != null )
      {
         playlist.setPlaylistMode( newMode );
      }
      Playlist servicePlaylist = null;
      
      if ( audioService != null )
      {
         servicePlaylist = audioService.getPlaylist(); // May be null
      }
      if ( servicePlaylist != null )
      {
         servicePlaylist.setPlaylistMode( newMode );
      }
      
      SharedPreferences savedPreferences = getSharedPreferences( "com.Garvalix.CoranRadio.AudioActivity", Context.MODE_PRIVATE );
 
      if ( savedPreferences != null )
      {
         SharedPreferences.Editor editor = savedPreferences.edit();
         if ( editor != null )
         {
            editor.putString( "PLAYLIST_MODE", newMode.name() );
            editor.commit();
         }
      }
      if ( ( message != null ) && ( message.length() > 0 ) )
      {
         showToast( message );
      }
   }

   private void showToast( String text )
   {
      if ( ( text != null ) && ( text.length() > 0 ) )
      {
         if ( toast == null )
         {
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
         }
         if ( toast != null )
         {
            toast.setText( text );
            toast.show();
         }
      }
   }

   /**
    * A true flag is kept only while the service plays this activity's playlist, so this screen
    * shows the play button while another playlist plays. When both views exist, exactly one of
    * play and pause is visible afterwards.
    */
   private void updatePlayPauseButtons( boolean isPlaying )
   {
      // Toggle play/pause image
      
      isPlaying = isPlaying && isPlayingPlaylist();
      
      if ( playButton == null )
      {
         playButton = (ImageButton) findViewById( R.id.play );
      }
      if ( playButton != null )
      {
         if ( isPlaying )
         {
            playButton.setVisibility( View.GONE );
         }
         else
         {
            playButton.setVisibility( View.VISIBLE );
         }
      }
      
      if ( pauseButton == null )
      {
         pauseButton = (ImageButton) findViewById( R.id.pause );
      }
      if ( pauseButton != null )
      {
         if ( isPlaying )
         {
            pauseButton.setVisibility( View.VISIBLE );
         }
         else
         {
            pauseButton.setVisibility( View.GONE );
         }
      }
   }

   /**
    * True only when the cache service is bound, the URI is non-empty and a file exists at the path
    * the cache service derives for it. With the service unbound the answer is false even if the
    * file was downloaded.
    */
   boolean isTrackCached( String uri )
   {
      return cacheService != null && uri != null && uri.length() > 0
            && new File( cacheService.getFilePath( uri ) ).exists();
   }

   final boolean isPlayingPlaylist()
   {
      // True if the service is playing this activity's playlist
      return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
   }

   /**
    * Does nothing unless the service plays this playlist. The title is rewritten only when
    * titleView is null, which happens after onStop or playTrack clears it. A position of -1 shows
    * 0:00, and while playing the position updater is scheduled one second later.
    */
   final void updatePlaybackUi()
   {
      if ( audioService != null && isPlayingPlaylist() )
      {
         if ( audioService.hasCurrentTrack() )
         {
            if ( titleView == null )
            {
               setTrackTitle( audioService.getNowPlayingText() );
            }
            int position = audioService.getPosition();
            if ( position != -1 )
            {
               setTimeText( TimeFormat.format( position ) );
            }
            else
            {
               setTimeText( "0:00" );
            }

            if ( audioService.isPlaying() && timeView != null )
            {
               timeView.postDelayed( positionUpdater, 1000L );
            }
         }
         else
         {
            setTimeText( "0:00" );
         }
         updatePlayPauseButtons( audioService.isPlaying() );
      }
   }

   /**
    * If the refresh item exists, the spinner becomes its action view at once; otherwise the
    * request is remembered for onCreateOptionsMenu.
    */
   private void showProgressAction()
   {
      if ( refreshItem != null )
      {
         refreshItem.setActionView( R.layout.actionbar_indeterminate_progress );
         progressPending = false;
      }
      else
      {
         progressPending = true;
      }
   }

   /**
    * Clearing progressPending too stops a remembered request from appearing when the menu is
    * created later.
    */
   final void hideProgressAction()
   {
      if ( refreshItem != null )
      {
         refreshItem.setActionView( null );
      }
      progressPending = false;
   }

   /**
    * Assumes phone service when no TelephonyManager is returned; otherwise any phone type other
    * than PHONE_TYPE_NONE counts as phone service.
    */
   private boolean hasPhoneService()
   {
      boolean phoneService = true;

      TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
      
      if ( telephonyManager != null )
      {
         phoneService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      
      return phoneService;
   }
   
   /**
    * Maps the three RingtoneManager types to display names; any other type throws
    * IllegalArgumentException. setItemSound passes only these three.
    */
   private String getRingtoneTypeName( int whichRingtone )
   {
      String ringtoneName;

      switch ( whichRingtone )
      {
      case RingtoneManager.TYPE_RINGTONE:
         ringtoneName = getString( R.string.ringtone );
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         ringtoneName = getString( R.string.notification_sound );
         break;
      case RingtoneManager.TYPE_ALARM:
         ringtoneName = getString( R.string.alarm_sound );
         break;
      default:
         throw new IllegalArgumentException( "Invalid type: " + whichRingtone );
      }
      return ringtoneName;
   }

   /**
    * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, then
    * the phone rule. Only the ringtone type needs phone service; notification and alarm sounds are
    * allowed on any device. The work runs in SetRingtoneService, and its outcome reaches
    * SetRingtoneReceiver while the activity is started.
    */
   private void setItemSound( int position, int whichRingtone )
   {
      if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
      {
         Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( whichRingtone ) ), Toast.LENGTH_LONG ).show();
         return;
      }

      if ( playlist == null )
      {
         Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
         return;
      }
      
      // An out-of-range position yields null and the "could not get selected item" toast instead
      // of an exception.
      AudioItem selectedItem = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;

      if ( selectedItem != null )
      {
         if ( selectedItem.getType().isLiveStream() )
         {
            Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( whichRingtone ) ), Toast.LENGTH_LONG ).show();
         }
         else if ( hasPhoneService() || whichRingtone != RingtoneManager.TYPE_RINGTONE )
         {
            Intent serviceIntent = new Intent( this, SetRingtoneService.class );

            serviceIntent.putExtra( "com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", selectedItem );
            serviceIntent.putExtra( "com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() );
            serviceIntent.putExtra( "com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", whichRingtone );
            startService( serviceIntent );
         }
         else
         {
            // A ringtone cannot be set on a device without phone service
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
         }
      }
      else
      {
         Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
      }
   }

   /**
    * The file name and age limit travel as extras. The outcome returns as the manager's loaded or
    * not-loaded broadcast, and not-loaded leads to expandPlaylist.
    */
   private void loadPlaylist(long maxAgeMillis)
   {
      // Start a playlist load. Do all processing in the service.

      Intent loadIntent = new Intent( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.action.LOAD", null, this, Radio124493_PlaylistManager.class);

      loadIntent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
                           "Radio124493_playlist.json" );
      loadIntent.
            putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
      startService( loadIntent );
   }

   final void savePlaylist()
   {
      // Do all processing in the service.

      Intent saveIntent = new Intent( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.action.SAVE", null, this, Radio124493_PlaylistManager.class);

      saveIntent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124493_playlist.json");
      // The playlist is not put in the intent; it is handed over through the manager's static
      // current playlist, which is set before startService so it is in place when the SAVE action
      // is handled.
      Radio124493_PlaylistManager.setCurrentPlaylist(playlist);
      startService( saveIntent );
   }

   final void expandPlaylist()
   {
      // Do all processing in the service.
      Intent expandIntent = new Intent( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.action.EXPAND", null,
                                        getApplicationContext(), Radio124493_PlaylistManager.class );
      // The base playlist has name, source, modes and owner but no tracks. The manager receives it
      // statically and gets the four resource ids as extras so it can fill in the tracks. The
      // spinner stays until an expanded broadcast, or an error carrying ERROR_EXPANDING, arrives.
      Playlist basePlaylist = new PlaylistBuilder( this ).setName( "Radio124493/radio_playlist_504414_378700_124493" ).
            setSource( PlaylistSource.AUTOMATIC ).
            setPlaylistMode( getPlaylistMode() ).
            setRepeatMode( RepeatMode.OFF ).
            setOwner( getClass().getName() ).
            build();
      if ( basePlaylist != null )
      {
         Radio124493_PlaylistManager.setCurrentPlaylist( basePlaylist );
         expandIntent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID",
                                R.array.Radio124493_track_files );
         expandIntent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID",
                                R.array.Radio124493_track_titles );
         expandIntent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Radio124493_track_descriptions );
         expandIntent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Radio124493_track_types );
         expandIntent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
                                "Radio124493_playlist.json" );
         // Define whether to save expanded playlist in a file
         expandIntent.putExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                true );
         startService( expandIntent );

         showProgressAction();
      }
      else
      {
         // Without a base playlist, the list is rebound to whatever playlist is already held.
         Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
         ListView listView = getListView();
         updateList( listView );
      }
   }

   private void updateList( ListView listView )
   {
      // Update the ListView onto the playlist

      if ( listView != null )
      {
         // The adapter is created once; later calls swap the playlist into the existing adapter,
         // so any adapter set here must be a PlaylistAdapter.
         if ( getListAdapter() == null )
         {
            setListAdapter( new PlaylistAdapter( this, playlist, R.layout.audio_list_row_radio124493 ) );
         }
         else
         {
            PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();

            if ( listAdapter != null )
            {
               listAdapter.setPlaylist( playlist );
            }
         }
         SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
         
         if ( preferences != null )
         {
            // Restores the row and pixel offset written by savePosition; both default to 0, the
            // top of the list.
            int listIndex = preferences.getInt( "listIndex", 0 );
            int listTop = preferences.getInt( "listTop", 0 );
            ListView view = getListView();

            view.setSelectionFromTop( listIndex, listTop );
         }
         if ( initialSync && playlist != null && audioService != null )
         {
            // Play starts only when the service is idle (stopped), whatever playlist it holds;
            // the service connection applies the same rule. initialSync is then cleared, so this
            // auto-start runs at most once, on a fresh (not restored) launch.
            if ( audioService.isIdle() )
            {
               playTrack( 0 );
            }
            initialSync = false;
         }
      }
   }

   /**
    * Callers assign the new playlist to the playlist field before calling, so matches compares the
    * service's playlist with it. When they do not match but are the same playlist, the current
    * index is carried over. The service's index is kept if the new playlist has the same item
    * there; otherwise the playing item is searched by identity, then by URI.
    */
   private void syncServicePlaylist( Playlist newPlaylist )
   {
      // Migrate the playback position to the new playlist object and hand it to the service

      if ( ( audioService != null ) && ( newPlaylist != null ) )
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         
         if ( servicePlaylist != null )
         {
            Playlist.checkState();
            if ( !( servicePlaylist.matches( playlist ) ) )
            {
               if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
               {
                  // The two playlists are unrelated; leave the service alone
                  return;
               }

               // Example: the service is at index 4, and its track now sits at index 6 of the new
               // playlist. The check at 4 fails, indexOf finds 6, and the new playlist's current
               // index becomes 6. If neither search finds the track, -1 fails isValidIndex and the
               // index is left alone.
               int playlistIndex = -1;
               int index = servicePlaylist.getCurrentIndex();
               if ( ( index != -1 ) && AudioItem.isSameItem( newPlaylist.getItem( index ), audioService.getCurrentItem() ) )
               {
                  playlistIndex = index;
               }
               else
               {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if ( currentTrack != null )
                  {
                     playlistIndex = newPlaylist.indexOf( currentTrack );
                     if ( playlistIndex == -1 )
                     {
                        playlistIndex = newPlaylist.indexOfUri( currentTrack.getUri() );
                     }
                  }
               }
               
               if ( newPlaylist.isValidIndex( playlistIndex ) )
               {
                 newPlaylist.setCurrentIndex( playlistIndex );
               }
            }
            // The player state is copied even when no index moved; then the service takes the new
            // playlist and refreshes.
            newPlaylist.setPlayerState( audioService.getState() );
         }
         audioService.setPlaylist( newPlaylist );
         audioService.refresh();
      }
   }

   /**
    * Saves the first visible row and its top offset in pixels. For example, row 12 scrolled 30 px
    * above the top is saved as 12 and -30, which setSelectionFromTop restores exactly. The player
    * state and current index are saved as well when a playlist exists.
    */
   private void savePosition()
   {
      // Save list position and state.

      int listIndex = getListView().getFirstVisiblePosition();
      View view = getListView().getChildAt( 0 );
      int listTop = view == null ? 0 : view.getTop();
      SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
      
      if ( preferences != null )
      {
         SharedPreferences.Editor ed = preferences.edit();
         if ( ed != null )
         {
            ed.putInt( "listIndex", listIndex );
            ed.putInt( "listTop", listTop );
            if ( playlist != null )
            {
               ed.putString( "playerState", playlist.getPlayerState().name() );
               ed.putInt( "currentTrack", playlist.getCurrentIndex() );
            }
            ed.commit();
         }
      }
   }

   void playTrack( int position )
   {
      // This is invoked when the user selects a song in the list

      if ( playlist != null )
      {
         // The index is set before the adapter lookup, so it changes even if the lookup then finds
         // no item and the method returns.
         playlist.setCurrentIndex( position );
      }
      AudioItem selectedItem = (AudioItem) getListAdapter().getItem( position );
      if ( selectedItem == null )
      {
         return;
      }

      if ( audioService != null)
      {
         audioService.setPlaylist( playlist );
         audioService.refresh();
         // Auto-resume is turned off for a user-chosen track; then the play action is sent as a
         // started-service intent carrying the track index.
         audioService.setAutoResume(false);

         Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

         intent.putExtra( "com.Garvalix.CoranRadio.extra.TRACK_INDEX", position );
         startService( intent );
         
         // Clearing titleView makes updatePlaybackUi rewrite the title for the new track.
         titleView = null;
            
         // If the service is not bound yet, the same play intent is used to bind, and
         // bindRequested keeps onStart from binding again.
         if ( !serviceBound )
         {
         bindRequested = true;
         
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   @Override
   public void onClick( View view )
   {
      if ( view != null )
      {
         int id = view.getId();

         // Play gives the service the playlist again, then starts the current index, or 0 when
         // there is no playlist.
         if ( id == R.id.play )
         {
            if ( audioService != null )
            {
               audioService.setPlaylist( playlist );
               audioService.refresh();

               Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

               intent.putExtra( "com.Garvalix.CoranRadio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
               intent.putExtra( "com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3 );
               startService( intent );
            }
         }
         else if ( id == R.id.pause )
         {
            if ( audioService != null )
            {
               startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
         }
         else if ( id == R.id.stop )
         {
            if ( audioService != null )
            {
               startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
         }
         else if ( id == R.id.prev )
         {
            // Previous and next go through the service only while it plays this playlist.
            // Otherwise the local index moves and the adapter redraws to mark the new current row.
            if ( isPlayingPlaylist() )
            {
               startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            }
            else if ( playlist != null )
            {
               playlist.moveToPrevious();

               BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();

               if ( playlistAdapter != null )
               {
                  playlistAdapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
         }
         else if ( id == R.id.next )
         {
            if ( isPlayingPlaylist() )
            {
               startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            }
            else if ( playlist != null )
            {
               playlist.moveToNext( AdvanceReason.MANUAL );

               BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();

               if ( playlistAdapter != null )
               {
                  playlistAdapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
         }
         else if ( id == R.id.indicator_shuffle_box )
         {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, so a stored
            // mode wins over the playlist's own.
            if ( getPlaylistMode() == PlaylistMode.SEQUENTIAL )
            {
               setPlaylistMode( PlaylistMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
               setPlaylistMode( PlaylistMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
         }
         else if ( id == R.id.indicator_repeat_box )
         {
            // Cycles from the playlist's repeat mode: off, one track, all tracks.
            RepeatMode repeatMode = ( playlist != null ) ? playlist.getRepeatMode() : RepeatMode.OFF;

            switch ( repeatMode )
            {
            case OFF:
               setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
               break;
            case ONE_TRACK:
               setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
               break;
            case ALL_TRACKS:
               setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
               break;
            default:
               break;
            }
         }
      }
   }

   @Override
   public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
   {
      super.onCreateContextMenu( menu, view, menuInfo );
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      // Rows map to playlist indices through listOffset, but each item id keeps the raw row so
      // onContextItemSelected adds the offset exactly once. Group ids encode the action: 1
      // ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
      int listPosition = info.position + listOffset;
      
      if ( ( playlist != null ) && playlist.isValidIndex( listPosition ) )
      {
         AudioItem audioItem = playlist.getItem( listPosition );
         
         if ( audioItem != null )
         {
            menu.setHeaderTitle( audioItem.getTitle() );
            menu.add( 6, info.position, 0, R.string.audio_context_menu_track_info );
         }
         else
         {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
         }
         // A ringtone entry needs both its flag and phone service; notification and alarm entries
         // need only their flags.
         if ( ringtoneAllowed && hasPhoneService() )
         {
            menu.add( 1, info.position, 0, R.string.audio_context_menu_ringtone );
         }
         if ( notificationAllowed )
         {
            menu.add( 2, info.position, 0, R.string.audio_context_menu_notification_sound );
         }
         if ( alarmAllowed )
         {
            menu.add( 3, info.position, 0, R.string.audio_context_menu_alarm_sound );
         }
         if ( shareAllowed )
         {
            menu.add( 4, info.position, 0, R.string.audio_context_menu_share );
         }
      }
   }

   @Override
   public boolean onContextItemSelected( android.view.MenuItem item )
   {
      
      // The item id is the list row stored by onCreateContextMenu, and -1 goes to the base class.
      // Every group handled below returns true even when a flag or null check skips the work, so
      // those groups never fall through to the base class.
      int position = item.getItemId();
      boolean handled;
      
      if ( position != -1 )
      {
         position += listOffset;
         
         switch ( item.getGroupId() )
         {
            case 1:
               if ( ringtoneAllowed )
               {
                  setItemSound( position, RingtoneManager.TYPE_RINGTONE );
               }
               handled = true;
               break;
            case 2:
               if ( notificationAllowed )
               {
                  setItemSound( position, RingtoneManager.TYPE_NOTIFICATION );
               }
               handled = true;
               break;
            case 3:
               if ( alarmAllowed )
               {
                  setItemSound( position, RingtoneManager.TYPE_ALARM );
               }
               handled = true;
               break;
            case 4:
               // The share text is built for the long-pressed item rather than the playing one; an
               // empty text falls back to the station name.
               if ( shareAllowed )
               {
                  Intent intent = null;

                  if ( playlist != null )
                  {
                     AudioItem audioItem = playlist.getItem( position );
                     
                     if ( audioItem != null )
                     {
                        String nowPlaying = getNowPlayingText( audioItem );
                        
                        if ( nowPlaying.length() == 0 )
                        {
                           nowPlaying = getString( R.string.listening_to, ThemeHelper.getStationName( this, themeId ) );
                        }
                        intent = new Intent( Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
                     }
                     else
                     {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                     }
                  }
                  else
                  {
                     Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                  }
                  if ( intent != null )
                  {
                     startActivity( intent );
                  }
               }
               handled = true;
               break;
            // Both stream kinds only record the item and show the loading dialog; onPrepareDialog
            // then picks the loader by type.
            case 6:
               if ( playlist != null )
               {
                  AudioItem audioItem = playlist.getItem( position );
                  
                  if ( audioItem != null )
                  {
                     if ( audioItem.getType().isLiveStream() )
                     {
                        trackInfoItem = audioItem;
                        showDialog( PROGRESS_DIALOG_LOADING );
                     }
                     else
                     {
                        trackInfoItem = audioItem;
                        showDialog( PROGRESS_DIALOG_LOADING );
                     }
                  }
               }
               handled = true;
               break;
            // Groups 11 and 12 download a cacheable, non-live item, through the bound cache
            // service or, when unbound, by starting AudioCacheService with a DOWNLOAD intent.
            // Group 11 asks for autoplay; group 12 does not.
            case 11:
               if ( playlist != null )
               {
                  AudioItem audioItem = playlist.getItem( position );
                  
                  if ( audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream() )
                  {
                     // Add to cache and also start playing

                     if ( cacheService != null )
                     {
                        cacheService.download( audioItem.getUri(), false, true );
                     }
                     else
                     {
                        Intent cacheIntent = new Intent( "com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        
                        cacheIntent.putExtra( "com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri() );
                        cacheIntent.putExtra( "com.Garvalix.CoranRadio.extra.AUTOPLAY", true );
                        startService( cacheIntent );
                     }
                  }
               }
               handled = true;
               break;
            case 12:
               if ( playlist != null )
               {
                  AudioItem audioItem = playlist.getItem( position );
                  
                  if ( audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream() )
                  {
                     if ( cacheService != null )
                     {
                        cacheService.download( audioItem.getUri(), false, false );
                     }
                     else
                     {
                        Intent cacheIntent = new Intent( "com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                        
                        cacheIntent.putExtra( "com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri() );
                        cacheIntent.putExtra( "com.Garvalix.CoranRadio.extra.AUTOPLAY", false );
                        startService( cacheIntent );
                     }
                  }
               }
               handled = true;
               break;
            // Cancelling acts only through a bound cache service; no intent is sent when it is
            // unbound.
            case 13:
               if ( playlist != null )
               {
                  if ( cacheService != null )
                  {
                     AudioItem audioItem = playlist.getItem( position );
                     
                     if ( audioItem != null )
                     {
                        cacheService.cancelDownload( audioItem.getUri() );
                     }
                  }
               }
               handled = true;
               break;
            // Groups 14 and 15 both play the row.
            case 14:
               playTrack( position );
               handled = true;
               break;
            case 15:
               playTrack( position );
               handled = true;
               break;
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service is playing, so a long press on any other row changes nothing.
            case 16:
               if ( audioService != null && playlist != null )
               {
                  boolean processed = ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ); 
                  
                  if ( processed )
                  {
                     audioService.refresh();
                     audioService.setAutoResume( false );
                     startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                  }
               }
               handled = true;
               break;
            case 17:
               if ( audioService != null && playlist != null )
               {
                  boolean processed = ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ); 
                  
                  if ( processed )
                  {
                     audioService.refresh();
                     audioService.setAutoResume( false );
                     startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                  }
               }
               handled = true;
               break;
            // Reset to the start: for the current track, the service position and cached progress
            // both go to 0. For any other row only the cached progress is cleared, and only with a
            // bound cache service. The adapter redraws only when something changed.
            case 18:
               if ( audioService != null && playlist != null )
               {
                  boolean processed = ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) ); 
                  
                  if ( processed )
                  {
                     audioService.refresh();
                     audioService.setAutoResume( false );
                     audioService.resetPosition();
                     if ( cacheService != null )
                     {
                        cacheService.setProgress( playlist.getItemUri( position ), 0 );
                     }
                     processed = true;
                  }
                  else
                  {
                     if ( cacheService != null )
                     {
                        cacheService.setProgress( playlist.getItemUri( position ), 0 );
                        processed = true;
                     }
                  }
                  if ( processed )
                  {
                     BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
                     
                     if ( playlistAdapter != null )
                     {
                        playlistAdapter.notifyDataSetChanged();
                     }
                  }
               }
               handled = true;
               break;
            // Deletion goes through the bound service or, when unbound, a DELETE intent carrying
            // the URI.
            case 19:
               if ( playlist != null )
               {
                  AudioItem audioItem = playlist.getItem( position );
                  
                  if ( audioItem != null )
                  {
                     // Depending on how the AudioCacheService is bound
                     if ( cacheService != null )
                     {
                        cacheService.deleteItem( audioItem.getUri() );
                     }
                     else
                     {
                        Intent cacheIntent = new Intent( "com.Garvalix.CoranRadio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                        
                        cacheIntent.putExtra( "com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri() );
                        startService( cacheIntent );
                     }
                  }
               }
               handled = true;
               break;
            // Unknown groups return the base class result directly, bypassing handled.
            default:
               return super.onContextItemSelected( item );
         }
      }
      else
      {
         handled = super.onContextItemSelected( item );
      }
      return handled;
   }

/*
 * UI Activity class implementation
 */

   @Override
   public boolean onCreateOptionsMenu( Menu menu )
   {
      // Inflate the menu; this adds items to the action bar if it is present.
      
      MenuInflater inflater = getSupportMenuInflater();
      
      // Share entries come first, the default menu is appended after them, and then the refresh
      // item is kept or removed.
      inflater.inflate( R.menu.radio_list_options_menu, menu );
      
      // Hook up sharing action
      
      if ( showShare )
      {
         MenuItem item = menu.findItem( R.id.share );
         
         if ( item != null )
         {
            ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
            
            if ( provider != null )
            {
               // The provider keeps its own share history file. The intent is built once here, so
               // it describes the track playing when the menu was created.
               provider.setShareHistoryFileName( "share_history.xml" );
               provider.setShareIntent( createShareIntent() );
            }
         }
      }
      else
      {
         menu.removeItem( R.id.share );
      }
      inflater.inflate( R.menu.default_options_menu, menu );
      
      // A spinner requested before the menu existed is shown now.
      if ( needRefreshAction )
      {
         refreshItem = menu.findItem( R.id.refresh );

         if ( progressPending )
         {
            showProgressAction();
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem( R.id.refresh );
      }
      return super.onCreateOptionsMenu( menu );
   }

   @Override
   public boolean onPrepareOptionsMenu( Menu menu )
   {
      return super.onPrepareOptionsMenu( menu );
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item )
   {
      boolean processed = false;
      
      switch ( item.getItemId() )
      {
      case R.id.share:
         Intent intent = createShareIntent();
         
         startActivity( intent );
         processed = true;
         break;
      case R.id.stop:
         if ( audioService != null )
         {
            Intent serviceIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
            
            startService( serviceIntent );
         }
         processed = true;
         break;
      // Refresh saves the list position first, so updateList can restore it when the expanded
      // playlist arrives.
      case R.id.refresh:
         savePosition();
         expandPlaylist();
         processed = true;
         break;
      case R.id.shuffle_mode_on:
         setPlaylistMode( PlaylistMode.SHUFFLE, null );
         break;
      case R.id.shuffle_mode_off:
         setPlaylistMode( PlaylistMode.SEQUENTIAL, null );
         break;
      case R.id.repeat_mode_off:
         if ( playlist != null )
         {
            setRepeatMode( RepeatMode.OFF, null );
            processed = true;
         }
         break;
      case R.id.repeat_mode_single:
         if ( playlist != null )
         {
            setRepeatMode( RepeatMode.ONE_TRACK, null );
            processed = true;
         }
         break;
      case R.id.repeat_mode_all:
         if ( playlist != null )
         {
            setRepeatMode( RepeatMode.ALL_TRACKS, null );
            processed = true;
         }
         break;
      case R.id.goto_current_track:
         // The service keeps the index of the track it plays in the shared playlist.
         if ( playlist != null && playlist.isValidIndex( playlist.getCurrentIndex() ) )
         {
            // Row index = playlist index - listOffset.
            getListView().setSelection( playlist.getCurrentIndex() - listOffset );
            processed = true;
            break;
         }
         Toast.makeText( this, R.string.no_current_track,Toast.LENGTH_LONG ).show();
         processed = true;
         break;
      }
      // Items not handled here go to ThemeHelper before the base class.
      return ( processed || ThemeHelper.handleOptionsItem( this, item ) ||  super.onOptionsItemSelected( item ) );
   }
   
   /**
    * Managed dialogs: each id is created once and cached by the activity, while onPrepareDialog
    * runs before every showing, so content that changes per showing is set there.
    */
   @Override
   protected Dialog onCreateDialog( int id )
   {
      ProgressDialog dialog;
      Dialog trackInfoDialog;
      
      switch ( id )
      {
      case 0:
         trackInfoDialog = DialogFactory.create( this );
         break;
      case 2:
         LayoutInflater factory = LayoutInflater.from( this );

         // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
         // fields and scroll view.
         trackInfoView = factory.inflate( R.layout.audio_track_info, null );
         
         trackInfoDialog = new AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title ).
                                                           setView( trackInfoView ).
                                                           setPositiveButton( android.R.string.ok, new DismissClickListener( this ) ).
                                                           setOnCancelListener( new CancelFlagListenerAlt( this ) ).
                                                           create();
         break;
      case PROGRESS_DIALOG_LOADING:      
         dialog = new ProgressDialog( this );
         trackInfoDialog = dialog;
         dialog.setMessage( getString( R.string.getting_track_info ) );
         dialog.setIndeterminate( true );
         dialog.setOnCancelListener( new TaskCancelListener2( this ) );
         break;
      default:
         trackInfoDialog = super.onCreateDialog( id );
      }
      return trackInfoDialog;
   }
   
   @Override
   protected void onPrepareDialog( int id, Dialog dialog )
   {
      super.onPrepareDialog( id, dialog );
      
      // Each optional field follows one rule: heading, separator and text are hidden when the
      // value is null or empty and shown with the value otherwise. An empty title shows
      // track_has_no_title instead.
      if ( id == 2 )
      {
         // Populate InfoBox fields
         
         if ( showingTrackInfo && trackInfoView != null )
         {
               TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
               
               if ( textView != null )
               {
                  if ( ( trackInfoTitle == null ) || ( trackInfoTitle.length() == 0 ) )
                  {
                     textView.setText( getString( R.string.track_has_no_title ) );
                  }
                  else
                  {
                     textView.setText( trackInfoTitle );
                  }
               }
               View labelView = trackInfoView.findViewById( R.id.artist_heading );
               View lineView = trackInfoView.findViewById( R.id.artist_line );
               
               textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
               
               if ( ( trackInfoArtist == null ) || ( trackInfoArtist.length() == 0 ) )
               {
                  if ( labelView != null )
                  {
                     labelView.setVisibility( View.GONE );
                  }
                  if ( lineView != null )
                  {
                     lineView.setVisibility( View.GONE );
                  }
                  if ( textView != null )
                  {
                     textView.setVisibility( View.GONE );
                  }
               }
               else
               {
                  if ( labelView != null )
                  {
                     labelView.setVisibility( View.VISIBLE );
                  }
                  if ( lineView != null )
                  {
                     lineView.setVisibility( View.VISIBLE );
                  }
                  if ( textView != null )
                  {
                     textView.setText( trackInfoArtist );
                     textView.setVisibility( View.VISIBLE );
                  }
               }
               labelView = trackInfoView.findViewById( R.id.album_heading );
               lineView = trackInfoView.findViewById( R.id.album_line );
               textView = (TextView) trackInfoView.findViewById( R.id.album_text );
               
               if ( ( trackInfoAlbum == null ) || ( trackInfoAlbum.length() == 0 ) )
               {
                  if ( labelView != null )
                  {
                     labelView.setVisibility( View.GONE );
                  }
                  if ( lineView != null )
                  {
                     lineView.setVisibility( View.GONE );
                  }
                  if ( textView != null )
                  {
                     textView.setVisibility( View.GONE );
                  }
               }
               else
               {
                  if ( labelView != null )
                  {
                     labelView.setVisibility( View.VISIBLE );
                  }
                  if ( lineView != null )
                  {
                     lineView.setVisibility( View.VISIBLE );
                  }
                  if ( textView != null )
                  {
                     textView.setText( trackInfoAlbum );
                     textView.setVisibility( View.VISIBLE );
                  }
               }
               labelView = trackInfoView.findViewById( R.id.year_heading );
               lineView = trackInfoView.findViewById( R.id.year_line );
               textView = (TextView) trackInfoView.findViewById( R.id.year_text );
               if ( ( trackInfoYear == null ) || ( trackInfoYear.length() == 0 ) )
               {
                  if ( labelView != null )
                  {
                     labelView.setVisibility( View.GONE );
                  }
                  if ( lineView != null )
                  {
                     lineView.setVisibility( View.GONE );
                  }
                  if ( textView != null )
                  {
                     textView.setVisibility( View.GONE );
                  }
               }
               else
               {
                  if ( labelView != null )
                  {
                     labelView.setVisibility( View.VISIBLE );
                  }
                  if ( lineView != null )
                  {
                     lineView.setVisibility( View.VISIBLE );
                  }
                  if ( textView != null )
                  {
                     textView.setText( trackInfoYear );
                     textView.setVisibility( View.VISIBLE );
                  }
               }
               labelView = trackInfoView.findViewById( R.id.shoutcast_heading );
               lineView = trackInfoView.findViewById( R.id.shoutcast_line );
               textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
               if ( ( trackInfoShoutcast == null ) || ( trackInfoShoutcast.length() == 0 ) )
               {
                  if ( labelView != null )
                  {
                     labelView.setVisibility( View.GONE );
                  }
                  if ( lineView != null )
                  {
                     lineView.setVisibility( View.GONE );
                  }
                  if ( textView != null )
                  {
                     textView.setVisibility( View.GONE );
                  }
               }
               else
               {
                  if ( labelView != null )
                  {
                     labelView.setVisibility( View.VISIBLE );
                  }
                  if ( lineView != null )
                  {
                     lineView.setVisibility( View.VISIBLE );
                  }
                  if ( textView != null )
                  {
                     textView.setText( trackInfoShoutcast );
                     textView.setVisibility( View.VISIBLE );
                  }
               }
               labelView = trackInfoView.findViewById( R.id.description_heading );
               lineView = trackInfoView.findViewById( R.id.description_line );
               textView = (TextView) trackInfoView.findViewById( R.id.description_text );
               if ( ( trackInfoDescription == null ) || ( trackInfoDescription.length() == 0 ) )
               {
                  if ( labelView != null )
                  {
                     labelView.setVisibility( View.GONE );
                  }
                  if ( lineView != null )
                  {
                     lineView.setVisibility( View.GONE );
                  }
                  if ( textView != null )
                  {
                     textView.setVisibility( View.GONE );
                  }
               }
               else
               {
                  if ( labelView != null )
                  {
                     labelView.setVisibility( View.VISIBLE );
                  }
                  if ( lineView != null )
                  {
                     lineView.setVisibility( View.VISIBLE );
                  }
                  if ( textView != null )
                  {
                     textView.setText( trackInfoDescription );
                     textView.setVisibility( View.VISIBLE );
                     
                     final ScrollView view = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                     
                     if ( view != null )
                     {
                        // Posted to the scroll view's queue, so the runnable runs after this
                        // preparation returns rather than during it.
                        view.post( new ScrollToPositionRunnable3( this, view ) );
                     }
                  }
               }
            }
      }
      else if ( id == PROGRESS_DIALOG_LOADING )
      {
         // Chooses a loader by item type: live streams read metadata from the URI, assets are
         // opened through the asset manager, and other items are resolved from their URI. Each
         // loader is stored in trackInfoLoader so onDestroy can cancel it.
         final AudioItem audioItem = trackInfoItem;

         if ( audioItem != null )
         {
            if ( audioItem.getType().isLiveStream() )
            {
               trackInfoItem = audioItem;
               LiveInfoTask metadataTask = new LiveInfoTask( new MetadataCallbackAlt2( this, audioItem ) );
               trackInfoLoader = metadataTask;
               metadataTask.execute( audioItem.getUri() );
            }
            else
            {
               trackInfoItem = audioItem;
               TrackInfoCallbackAlt2 callback = new TrackInfoCallbackAlt2( this, audioItem );

               if ( audioItem.isAsset() )
               {
                  // Asset path - get at it through an AssetFileDescriptor

                  AssetInfoTask assetTask = new AssetInfoTask( callback );
                  trackInfoLoader = assetTask;

                  AssetFileDescriptor fileDescriptor;

                  try
                  {
                     String assetPath = audioItem.getUri();
                     // A non-empty playlist folder is prefixed: folder "audio" with URI "a.mp3"
                     // opens "audio/a.mp3".
                     String audioFolder = (playlist != null) ? playlist.getFolder() : null;

                     if ( audioFolder != null && !"".equals( audioFolder ) )
                     {
                        assetPath = audioFolder + "/" + assetPath;
                     }
                     fileDescriptor = getAssets().openFd( assetPath );
                     assetTask.execute( fileDescriptor );
                  }
                  catch (IOException e)
                  {
                     // When the asset cannot be opened, the loader and item are cleared and a
                     // TrackUpdateRunnableAlt for the item is posted through the handler instead
                     // of starting a task.
                     e.printStackTrace();
                     trackInfoLoader = null;
                     trackInfoItem = null;

                     if ( handler != null )
                     {
                        handler.post( new TrackUpdateRunnableAlt( this, audioItem ) );
                     }
                  }
               }
               else
               {
                  RemoteInfoTask resolveTask = new RemoteInfoTask( callback );
                  trackInfoLoader = resolveTask;
                  resolveTask.execute( audioItem.getUri() );
               }
            }
         }
         else
         {
            // Without an item, the error runnable is posted rather than run inside the dialog
            // preparation.
            if ( handler != null )
            {
               handler.post( new ToastErrorRunnableAlt( this ) );
            }
         }
      }
   }

   /**
    * Prefers the service's now-playing text unless it is empty or equals no_track, adding the item
    * URI when the item shows it. Next comes the local playlist's current item through
    * getNowPlayingText, and last "listening to" the station name. Example: service text "News"
    * becomes the listening_to string wrapped around "News".
    */
   private Intent createShareIntent()
   {
      String nowPlaying = "";
      
      if ( audioService != null && audioService.hasCurrentTrack() )
      {
         String title = audioService.getNowPlayingText();
         
         if ( ( title != null ) && ( title.length() > 0 ) && !title.equals( getString( R.string.no_track ) ) )
         {
            nowPlaying = getString( R.string.listening_to, title );
         }
         
         AudioItem audioItem = audioService.getCurrentItem();
         
         if ( ( audioItem != null ) && audioItem.showsUri() )
         {
            if ( nowPlaying.length() > 0 )
            nowPlaying += " ";
            nowPlaying += audioItem.getUri();
         }
      }
      else if ( playlist != null && playlist.getCurrentIndex() != -1 )
      {
         AudioItem audioItem = playlist.getCurrentItem();
         
         nowPlaying = getNowPlayingText( audioItem );
      }
      
      if ( nowPlaying.length() == 0 )
      {
         nowPlaying = getString( R.string.listening_to, ThemeHelper.getStationName( this, themeId ) );
      }
      
      Intent intent = new Intent( Intent.ACTION_SEND );

      intent.setType( "text/plain" );
      intent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
      return intent;
   }

   // Receiver for playlist manager broadcasts about loading, expanding, saving and errors.

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();
         
         if ( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
         {
            // Hand the new playlist to the service only if it is not playing an unrelated one

            boolean replaceQueue = !( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) );

            // replaceQueue is computed against the old playlist before it is replaced. It is false
            // with no service or when the service holds some other playlist, and true when the
            // service holds none or holds the old one.
            RepeatMode repeat = RepeatMode.OFF;
            // The mode is read before the field changes, so with no stored mode it comes from the
            // old playlist.
            PlaylistMode playlistMode = getPlaylistMode();

            Playlist newPlaylist = Radio124493_PlaylistManager.getCurrentPlaylist();

            if ( newPlaylist != null )
            {
               playlist = newPlaylist;
               playlist.setRepeatMode( repeat );
               playlist.setPlaylistMode( playlistMode );

               syncServicePlaylist( playlist );

               // Update the UI
               
               ListView listView = getListView();
               
               updateList( listView );

               // A loaded playlist is saved straight away, through the same static handoff used by
               // onStop.
               savePlaylist();
               
               if ( replaceQueue )
               {
                  audioService.setPlaylist( playlist );
                  audioService.refresh();
               }
               updatePlaybackUi();

               // A paused service keeps its paused look after the swap: the time text starts
               // blinking again.
               if ( audioService != null && isPlayingPlaylist() && ( audioService.getState() == PlayerState.Paused ) )
               {
                  if ( playbackController != null )
                  {
                     playbackController.startBlinking();
                  }
               }
            }
         }
         else if ( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
         {
            // No playlist file was found; build it from the resources
            expandPlaylist();
         }
         else if ( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
         {
            // Hand the new playlist to the service only if it is not playing an unrelated one

            boolean replaceQueue = !( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist ) );

            RepeatMode repeat = RepeatMode.OFF;
            PlaylistMode playlistMode = getPlaylistMode();

            // No save is requested here, because the expansion request already asked the manager
            // to save afterwards.
            Playlist newPlaylist = Radio124493_PlaylistManager.getCurrentPlaylist();

            if ( newPlaylist != null )
            {
               playlist = newPlaylist;
               
               playlist.setRepeatMode( repeat );
               playlist.setPlaylistMode( playlistMode );

               syncServicePlaylist( playlist );
               
               // Update the UI

               ListView listView = getListView();
               
               updateList( listView );

               if ( replaceQueue )
               {
                  audioService.setPlaylist( playlist );
                  audioService.refresh();
               }
            }

            // Turn off progress indicator

            hideProgressAction();
         }
         else if ( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
         {
         }
         else if ( "com.Garvalix.CoranRadio.Radio124493.PlaylistManager.broadcast.ERROR".equals( action ) )
         {
            String statusName = intent.getStringExtra( "com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS" );

            if ( statusName != null )
            {
               // Enum.valueOf throws IllegalArgumentException for a name that is not a
               // PlaylistStatus constant. Only ERROR_EXPANDING changes the UI, by hiding the
               // spinner and saying it could not expand; other statuses are ignored.
               PlaylistStatus status = PlaylistStatus.valueOf( statusName );

               switch ( status )
               {
               case ERROR_EXPANDING:
                  hideProgressAction();
                  Toast.makeText( Radio124493.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG ).show();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   // Receiver for the results of setting a ringtone; each result is toasted.

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();
         
         if ( "com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals( action ) )
         {
            Toast.makeText( Radio124493.this, R.string.ringtone_set, Toast.LENGTH_LONG ).show();
         }
         else if ( "com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals( action ) )
         {
            Toast.makeText( Radio124493.this, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG ).show();
         }
      }
   }

   /**
    * Ignores every broadcast while the service plays another playlist, so the controls here follow
    * only this playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         String action = intent.getAction();
         
         if ( isPlayingPlaylist() )
         {
            if ( "com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals( action ) )
            {
               String name = intent.getStringExtra( "com.Garvalix.CoranRadio.extra.STATE" );
               
               // The STATE extra must be a PlayerState name; a missing or unknown name makes
               // valueOf throw.
               PlayerState state = PlayerState.valueOf( name );
               
               switch ( state )
               {
               // The pause button shows before audio starts, blinking stops, and the bar and time
               // go back to zero.
               case Preparing:
                  if ( audioService != null )
                  {
                     setTrackTitle( audioService.getNowPlayingText() );
                  }
                  updatePlayPauseButtons( true );
                  
                  if ( playbackController != null && timeView != null )
                  {
                     playbackController.stopBlinking();
                     timeView.setVisibility( View.VISIBLE );
                  }
                  if ( progressBar != null )
                  {
                     progressBar.setProgress(0);
                  }
                  setTimeText( "0:00" );
                  break;
               // Playing goes through updatePlaybackUi, which also schedules the position updater.
               case Playing:
                  updatePlaybackUi();
                  updatePlayPauseButtons( true );
                  
                  if ( playbackController != null && timeView != null )
                  {
                     playbackController.stopBlinking();
                     timeView.setVisibility( View.VISIBLE );
                  }
                  break;
               case Paused:
                  updatePlayPauseButtons( false );
                  if ( playbackController != null )
                  {
                     playbackController.startBlinking();
                  }
                  break;
               // Stopped resets the bar and time and clears the title, unless the title already
               // shows the no_track text, which is then kept.
               case Stopped:
                  if ( progressBar == null )
                  {
                     progressBar = (SeekBar) findViewById( R.id.seekbar );
                  }
                  if ( progressBar != null )
                  {
                     progressBar.setProgress(0);
                  }
                  setTimeText( "0:00" );
                  updatePlayPauseButtons( false );
                  
                  if ( playbackController != null && timeView != null )
                  {
                     playbackController.stopBlinking();
                     timeView.setVisibility( View.VISIBLE );
                  }
                  if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
                  {
                     setTrackTitle( "" );
                  }
                  break;
               default:
                  break;
               }

               // Update list icons

               BaseAdapter playlistAdapter = (BaseAdapter) getListAdapter();
               // Redraws rows so the play state icons follow the new state.
               if ( playlistAdapter != null )
               {
                  playlistAdapter.notifyDataSetChanged();
               }
            }
            else if ( "com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals( action ) )
            {
               // The bar is updated only if it was found earlier (the Stopped case looks it up);
               // the time text is updated either way.
               if ( progressBar != null )
               {
                  int position = intent.getIntExtra( "com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0 );
                  
                  progressBar.setProgress( position );
                  setTimeText( TimeFormat.format( position ) );
               }
               else
               {
                  int position = intent.getIntExtra( "com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0 );
                  
                  setTimeText( TimeFormat.format( position ) );
               }
            }
            else if( "com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
               String nowPlaying = intent.getStringExtra( "com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT" );
               
               // Empty text becomes no_track. Non-empty text arriving while stopped blanks the
               // title when the title shows anything other than no_track, such as an old track
               // title; otherwise the new text is shown.
               if ( ( nowPlaying == null ) || ( nowPlaying.length() == 0 ) )
               {
                  nowPlaying = getString( R.string.no_track );
               }
               else
               {
                  if ( ( audioService != null ) && ( audioService.getState() == PlayerState.Stopped ) )
                  {
                     if ( ( statusText != null ) && !statusText.equals( getString( R.string.no_track ) ) )
                     {
                        nowPlaying = "";
                     }
                  }
               }
               setTrackTitle( nowPlaying );
            }
            else if( "com.Garvalix.CoranRadio.broadcast.ERROR".equals( action ) )
            {
               String errorText = intent.getStringExtra( "com.Garvalix.CoranRadio.extra.ERROR_MESSAGE" );
               
               // An error message replaces the title text; a missing message leaves the title
               // unchanged.
               if ( errorText != null )
               {
                  setTrackTitle( errorText );
               }
            }
         }
      }
   }
   
   // Cache service broadcasts are currently ignored.

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      Radio124493 activity;
      
      @Override
      public void onReceive( Context context, Intent intent )
      {
      }
   }
}
