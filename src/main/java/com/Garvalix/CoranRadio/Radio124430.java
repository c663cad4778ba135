/*
 * Shows one station's playlist in a list and plays it through a bound AudioService, with a bound
 * AudioCacheService for downloads and cache state. The playlist is either built at once from four
 * resource arrays or, when Playlist.isExpandable says so, loaded from a saved file or expanded in
 * the background by Radio124430_PlaylistManager, with results arriving through
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers; onStop saves
 * the playlist, unbinds, unregisters and drops cached views, so handlers null-check service and
 * view fields. Clicks and menus become service intents, and the receivers and updatePlaybackUi
 * write titles, times and buttons back.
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

public
class Radio124430
extends SherlockListActivity
implements
View.OnClickListener
{

    //-----------------------------------------------------------------------------
    // Private Constants
    private static final String PLAYLIST_NAME = "Radio124430_playlist.json";
    /**
     * Used only as the name given to PlaylistBuilder for built and expanded playlists; the file
     * that the manager loads and saves is PLAYLIST_NAME.
     */
    private static final String PLAYLIST_FILE  = "Radio124430/radio_playlist_504414_378700_124430";
    
    /**
     * Dialog ids for showDialog and onCreateDialog. Showing GETTING_INFO_DIALOG starts a track
     * info lookup in onPrepareDialog, and TRACK_INFO_DIALOG displays the results held in the
     * trackInfo fields.
     */
    private static final int LOADING_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_INFO_DIALOG = 3;
    
    /**
     * Group ids of context menu items. onContextItemSelected dispatches on the group, while each
     * item's id carries the row position the menu was opened on.
     */
    private static final int RINGTONE_CONTEXT_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_GROUP = 2;
    private static final int ALARM_CONTEXT_GROUP = 3;
    private static final int SHARE_CONTEXT_GROUP = 4;
    private static final int TRACK_INFORMATION_CONTEXT_GROUP = 6;
    private static final int DOWNLOAD_CONTEXT_GROUP = 11;
    private static final int DOWNLOAD_ONLY_CONTEXT_GROUP = 12;
    private static final int FETCH_MEDIA_CONTEXT_GROUP = 13;
    private static final int PLAY_CONTEXT_GROUP = 14;
    private static final int RESUME_CONTEXT_GROUP = 15;
    private static final int PAUSE_CONTEXT_GROUP = 16;
    private static final int STOP_CONTEXT_GROUP = 17;
    private static final int REMOVE_CACHE_CONTEXT_GROUP = 18;
    private static final int DELETE_CONTEXT_GROUP = 19;
    
    //-----------------------------------------------------------------------------
    // Private Data
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; onCreate passes what it resolves for "list" to
     * ThemeHelper.setupActionBar.
     */
    private static ThemeResolver themeResolver = new ThemeResolver();
    
    private Radio124430$PlaylistManagerReceiver playlistReceiver;
    private PlaylistRefreshTask infoTask;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset, and both check it for null because it only
     * exists once that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is written to the instance bundle only while the
     * dialog shows, and onCreate reads 0 when the key is absent.
     */
    int trackInfoScrollY;
    /**
     * Track info results. In onPrepareDialog a null or empty value hides the matching heading,
     * line and text, except the title, which falls back to the track_has_no_title string. All six
     * survive recreation through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before GETTING_INFO_DIALOG is shown, cleared
     * when an asset cannot be opened and in onDestroy, and saved across recreation, where a
     * non-null value makes onCreate load the playlist with maximum age 0.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the playlist goes through Radio124430_PlaylistManager instead of being built from
     * resources. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a first creation. updateListView uses it once, when both a playlist and the
     * service exist, to auto-play track 0, and then clears it; a recreated activity does not
     * auto-play.
     */
    boolean pendingAutoSeek;
    private boolean retainingConfig;
    /**
     * ListView state taken in onRestoreInstanceState and applied, then cleared, in onResume.
     */
    private Parcelable listState;
    /**
     * The refresh item exists only after onCreateOptionsMenu, and only with needRefreshAction set.
     * A progress request made earlier waits in refreshPending and is replayed when the menu is
     * created; both flags survive recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * Whether track info results are to be shown; onPrepareDialog fills TRACK_INFO_DIALOG only
     * when it is true, and the flag is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Added to ListView positions to get playlist indexes in clicks and context menus, and
     * subtracted again when goto_current_track selects a row. With an offset of 0 the two numbers
     * are the same.
     */
    private int listOffset;
    /**
     * The screen's playlist. The playlist receiver replaces it after a load or expansion, and
     * isPlaybackActive compares it with the service's playlist to decide whether the controls
     * belong to this screen.
     */
    Playlist playlist;
    AsyncLoadTask asyncTask;
    /**
     * Package-visible so the receivers can use them. seekBar is found lazily by the Stopped branch
     * of the audio receiver and nulled in onStop; timeView is found by setTimeText.
     */
    SeekBar seekBar;
    TextView timeView;
    private TextView trackTitleView;
    private ImageView coverView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, error messages included. Receivers compare it with the
     * no-track string to decide whether to clear the title, and it is saved and restored across
     * recreation.
     */
    String statusText;
    /**
     * Starts null and is cleared in onDestroy, so every use checks it first.
     */
    AudioService audioService;
    private Radio124430$AudioServiceReceiver audioReceiver;
    boolean serviceRequested;
    /**
     * When null, delete and download actions fall back to intents that start AudioCacheService
     * directly, and isTrackCached reports false.
     */
    AudioCacheService cacheService;
    private Radio124430$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means not resolved yet; onCreate fills it from ThemeHelper, and the action bar theme and
     * the station name in share texts use it.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    boolean serviceBound = false;
    /**
     * Set when bindService is called for the audio service and cleared in onStop. Together with
     * serviceBound it stops onStart from binding twice, and onStop unbinds when either is set.
     */
    private boolean bindRequested = false;
    /**
     * Feature switches for the menus. With these values the context menu offers only track info
     * and Share, the ringtone, notification and alarm groups are not added and their handlers do
     * nothing, and the share item is removed from the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = false;
    boolean dirty = false;
    /**
     * Used by onPrepareDialog to post the fallback and error tasks, so they run after dialog
     * preparation has returned.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private ServiceConnection audioConnection = new Radio124430AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Radio124430CacheServiceConnection(this);
    /**
     * progressTimer runs Radio124430BlinkRunnable while paused and is started and stopped by the
     * receivers; progressRunnable is posted on timeView one second ahead by updatePlaybackUi while
     * playing.
     */
    ProgressTimer progressTimer = new ProgressTimer(new Radio124430BlinkRunnable(this));
    Runnable progressRunnable = new Radio124430ProgressRunnable(this);
    
    //=============================================================================
    // Private Methods
    //-----------------------------------------------------------------------------
    /**
     * Get text describing the selected audio item.
     * 
     * @param       item            Track.
     * 
     * @return      The text describing the selected audio item.
     */
    private String
    describeItem(
        AudioItem       item
    )
    {
        String          trackName;
        String          trackArtist;
        String          trackAlbum;
        String          trackYear;
        String          trackInfo;

        // Format is the title, then the non-empty artist, album and year in brackets, separated by
        // commas. Title "T", artist "A" and year "Y" give "T (A, Y)". With none of the three it is
        // just "T". Without a title the URI is used alone. A null item, or one with neither title
        // nor URI, gives an empty text.
        if ( item != null )
        {
            trackName = item.getTitle();
            if ( (trackName != null) && (trackName.length() > 0) )
            {
                trackArtist = item.getArtist();
                trackAlbum = item.getAlbum();
                trackYear = item.getYear();
                
                boolean artistOK = ( (trackArtist != null) && (trackArtist.length() > 0) );
                boolean albumOK = ( (trackAlbum != null) && (trackAlbum.length() > 0) );
                boolean yearOK = ( (trackYear != null) && (trackYear.length() > 0) );
                
                // The first present field opens the bracket without a comma and each later one
                // adds ", ". Example: title "T" with album "B" and year "Y" but no artist gives "T
                // (B, Y)".
                if ( artistOK || albumOK || yearOK )
                {
                    trackInfo = trackName + " (";
                    if ( artistOK )
                    {
                        trackInfo += trackArtist;
                        if ( albumOK )
                        {
                            trackInfo += ", " + trackAlbum;
                        }
                        if ( yearOK )
                        {
                            trackInfo += ", " + trackYear;
                        }
                    }
                    else if ( albumOK )
                    {
                        trackInfo += trackAlbum;
                        if ( yearOK )
                        {
                            trackInfo += ", " + trackYear;
                        }
                    }
                    else if ( yearOK )
                    {
                        trackInfo += trackYear;
                    }
                    trackInfo += ")";
                }
                else
                {
                    trackInfo = trackName;
                }
                
                // If track is a stream, append its URI.
                if ( item.showsUri() )
                {
                    // A space separates the URI from the text; in this branch the title is
                    // non-empty, so the space is always added.
                    if ( trackInfo.length() > 0 )
                    {
                        trackInfo += " ";
                    }
                    trackInfo += item.getUri();
                }
            }
            else
            {
                // Without a title the URI alone is used and showsUri is not consulted, so the URI
                // is never appended a second time.
                trackName = item.getUri();
                if ( (trackName != null) && (trackName.length() > 0) )
                {
                    trackInfo = item.getUri();
                }
                else
                {
                    trackInfo = "";
                }
            }
        }
        else
        {
            trackInfo = "";
        }
        // Non-empty text is wrapped by the listening_to format string, for example listening_to
        // with "T (A, Y)" as its argument. Empty text comes back as "" rather than wrapped, which
        // lets callers substitute the station name.
        return ( trackInfo.length() == 0 ? "" : getString(R.string.listening_to, trackInfo) );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Set audio track as ringtone, notification sound, or alarm sound.
     * 
     * @param       index           Index of track to be set.
     * 
     * @param       type            Ringtone type.
     */
    private void
    setAsSound(
        int             index,
        int             type
    )
    {
        // Checks run in order: external storage mounted, a playlist present, a valid index, then
        // the item's type. Each failure shows its own long toast and starts nothing; only when all
        // pass is SetRingtoneService started.
        if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) )
        {
            if ( playlist != null )
            {
                AudioItem item = ( playlist.isValidIndex(index) ? playlist.getItem(index) : null );
                if ( item != null )
                {
                    // Live streams cannot become a sound. The toast names the type through
                    // getSoundTypeName, which throws for anything other than the three
                    // RingtoneManager types, so a bad type fails here or in the storage branch
                    // before any service starts.
                    if ( item.getType().isLiveStream() )
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getSoundTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if ( (!isWifiOnlyDevice()) && (type == RingtoneManager.TYPE_RINGTONE) )
                    {
                        // Reached only for the ringtone type when isWifiOnlyDevice returns false,
                        // which happens only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE; notification and alarm sounds skip this check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist's folder and the type travel as extras;
                        // SetRingtoneReceiver listens for this service's RINGTONE_SET and ERROR
                        // actions and toasts the outcome.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.getFolder());
                        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }
    
    
    //-----------------------------------------------------------------------------
    /**
     * Start loading a playlist off-thread.
     * 
     * @param       maxAge          Maximum age in milliseconds.
     */
    private void
    loadPlaylist(
        long            maxAge
    )
    {
        // PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs and saves the
        // playlist, PLAYLIST_NOT_LOADED falls back to expandPlaylist. maxAge goes to the manager
        // unchanged; onCreate passes 0 when track info state was saved.
        Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124430.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Radio124430_PlaylistManager.class);
        intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Update the list view to show the current tracks and select the last-
     * selected track.
     * 
     * @param       listView        The ListView for this activity.
     */
    void
    updateListView(
        ListView        listView
    )
    {
        // A null list view skips everything, the auto-play check included, so pendingAutoSeek
        // stays set.
        if ( listView != null )
        {
            // The adapter is created on the first call only; later calls keep the same adapter and
            // give it the new playlist.
            if ( getListAdapter() == null )
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124430));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if ( adapter != null )
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position that saveListPosition stored in this activity's private
            // preferences, as first visible row and its top offset; with nothing stored the list
            // goes to row 0 at offset 0. It acts on getListView() rather than on the argument.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            
            // On a fresh start, play the first track if the service is
            // idle, or is paused on another playlist.
            if ( pendingAutoSeek && (playlist != null) && (audioService != null) )
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isIdle() || (audioService.isPaused() && !samePlaylist) )
                {
                    playTrack(0);
                }
                // Cleared only once the playlist and the service both exist, so a call made before
                // binding leaves the auto-play for a later call.
                pendingAutoSeek = false;
            }
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Synchronize the given playlist with the service's playlist, keeping
     * the service's current track and state where possible, then hand it
     * to the service.
     * 
     * @param       other           The new playlist to synchronize with the
     *                              service's playlist.
     */
    void
    syncPlaylist(
        Playlist        other
    )
    {
        // Without a service or a playlist to hand over this does nothing, not even setPlaylist.
        if ( (audioService != null) && (other != null) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.checkState();
                // Compares the service playlist with the screen's playlist field, not with other.
                // When they match, the index search is skipped and other only takes the service's
                // player state before it is handed over.
                if ( !servicePlaylist.matches(playlist) )
                {
                    if ( servicePlaylist.isSamePlaylist(other) )
                    {
                        // Find the service's current track in the new
                        // playlist.
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's own index is reused in other unchanged while it points at
                        // the service's current item there. Otherwise the item is searched for in
                        // other, first as an item, then by URI.
                        if ( (index == -1) || !AudioItem.isSameItem(other.getItem(index), audioService.getCurrentItem()) )
                        {
                            // Example: the service is on index 3, but other's item 3 is a
                            // different item because the list changed; indexOf then finds the
                            // service's item at, say, 5, and when identity finds nothing the URI
                            // search may still locate it.
                            AudioItem current = audioService.getCurrentItem();
                            index = (current != null ? other.indexOf(current) : -1);
                            if ( index == -1 )
                            {
                                // Try matching URIs instead.
                                index = (current != null ? other.indexOfUri(current.getUri()) : -1);
                            }
                        }
                        // An index of -1, or one out of range, leaves other's current index as it
                        // was.
                        if ( other.isValidIndex(index) )
                        {
                            other.setCurrentIndex(index);
                        }
                    }
                    else
                    {
                        // The playlists differ; keep the service playlist.
                        return;
                    }
                }
                // Copied whether or not an index was matched, so other carries the service's
                // current PlayerState.
                other.setPlayerState(audioService.getState());
            }
            // Also reached when the service had no playlist; other is then handed over with
            // whatever index and state it already had.
            audioService.setPlaylist(other);
            audioService.refresh();
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Set playlist mode (sequential, shuffle, etc.) and optionally display a
     * Toast message.
     * 
     * @param       mode            Playlist mode.
     * 
     * @param       msg             Toast message.
     */
    private void
    setPlaylistMode(
        PlaylistMode    mode,
        String          msg
    )
    {
        // The screen's and the service's playlists each get the mode, because they can be
        // different objects; each is skipped when null.
        if ( playlist != null )
        {
            playlist.setPlaylistMode(mode);
        }
        
        // Apply the mode to the service's playlist as well.
        Playlist servicePlaylist = ( audioService != null ? audioService.getPlaylist() : null );
        if ( servicePlaylist != null )
        {
            servicePlaylist.setPlaylistMode(mode);
        }
        
        // Update last-used preference.
        SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0);
        // currentMode reads this PLAYLIST_MODE value before anything else, so the choice also
        // applies to playlists built, loaded or expanded later and outlives the activity. commit
        // writes it synchronously.
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null and gets no toast; the shuffle box passes a message.
        if ( (msg != null) && (msg.length() > 0) )
        {
            showToast(msg);
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Set repeat mode and optionally display a Toast message.
     * 
     * @param       mode            Repeat mode.
     * 
     * @param       msg             Toast message.
     */
    private void
    setRepeatMode(
        RepeatMode      mode,
        String          msg
    )
    {
        if ( audioService != null )
        {
            // Unlike playlist mode, repeat mode goes to the service through its own setter rather
            // than through the service's playlist object.
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null )
        {
            playlist.setRepeatMode(mode);
        }
        
        // Update last-used preference.
        SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( (msg != null) && (msg.length() > 0) )
        {
            showToast(msg);
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Show a Toast with the given message.
     * 
     * @param       msg             Message.
     */
    private void
    showToast(
        String          msg
    )
    {
        if ( (msg != null) && (msg.length() > 0) )
        {
            // One Toast is created lazily and reused, so quick repeated taps replace its text
            // instead of queueing a toast per tap.
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null )
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Show either the Play or Pause button based on the given state.
     * 
     * @param       playing         true if playing.
     */
    void
    updatePlayPauseButtons(
        boolean         playing
    )
    {
        // If playing and there is an active playlist, show Pause button,
        // otherwise show Play button.
        boolean showPause = ( playing && isPlaybackActive() );
        // Buttons are looked up lazily, and when both exist exactly one is visible afterwards.
        // Example: playing true while the service plays another playlist gives showPause false, so
        // Play stays visible.
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            if ( showPause )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
    	if ( pauseButton == null )
    	{
    	    pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if ( pauseButton != null )
    	{
    	    if ( showPause )
    	    {
    	        pauseButton.setVisibility(View.VISIBLE);
    	    }
    	    else
    	    {
    	        pauseButton.setVisibility(View.GONE);
    	    }
    	}
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Start playing a new track, given a position in the playlist.
     *
     * @param       position        Index of the track in the playlist.
     */
    void
    playTrack(
        int position
    )
    {
        // The index is set on the playlist first, so the playlist the service receives below
        // already points at the track named by TRACK_INDEX.
        if ( playlist != null )
        {
            playlist.setCurrentIndex(position);
        }
        // The item comes from the list adapter at the same position, so the adapter must exist, as
        // it does once updateListView has run; a null item means nothing is started.
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if ( item != null )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                // Action and class come from the service object itself, so the intent goes to
                // whichever AudioService class is bound.
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", position);
                this.startService(service);
                // Forgetting the title view makes the next updatePlaybackUi reload the title from
                // the service's now-playing text.
                trackTitleView = null;
                // Not yet bound: the same intent is used to bind, and no UI update is made here.
                // Already bound: the controls are refreshed at once.
                if ( !serviceBound )
                {
                    bindRequested = true;
                    bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Set the showing time in the UI.
     *
     * @param       time            Time string.
     */
    final void
    setTimeText(
        String          time
    )
    {
        if ( timeView == null )
        {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if ( timeView != null )
        {
            timeView.setText(time);
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Get the name of a sound type.
     * 
     * @param       type            Ringtone type.
     * 
     * @return      The display name of the requested type.
     */
    private String
    getSoundTypeName(
        int             type
    )
    {
        String          result;
        
        switch ( type )
        {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
            
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;

        // Any other type throws, so setAsSound may only be called with the three RingtoneManager
        // constants.
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ( result );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Display the current track title.
     * 
     * @param       title           Title to display.
     */
    final void
    setTrackTitle(
        String          title
    )
    {
        // statusText is updated even when the view is missing, so comparisons with the no-track
        // string and the saved instance state see the latest title.
        statusText = title;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText(title);
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Start expanding and building a playlist off-thread.
     */
    final void
    expandPlaylist()
    {
        Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124430.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio124430_PlaylistManager.class);
        // The playlist is built here from settings only, without setTracks, and parked in the
        // manager's static current playlist. The manager gets the ids of the four track resource
        // arrays, the file name and a request to save after expanding.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist expandedPlaylist =
            builder.setName(PLAYLIST_FILE)
                   .setSource(PlaylistSource.AUTOMATIC)
                   .setPlaylistMode(currentMode())
                   .setRepeatMode(RepeatMode.OFF)
                   .setOwner(getClass().getName())
                   .build();
        // If build returns null nothing is sent to the manager; the list is redrawn with the
        // existing playlist and a toast reports the failure.
        if ( expandedPlaylist != null )
        {
            Radio124430_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124430_track_files);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124430_track_titles);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124430_track_descriptions);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Radio124430_track_types);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
            // playlist receiver, or until onStop hides it.
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Get current playlist mode.
     * 
     * @return      The current playlist mode.
     */
    final PlaylistMode
    currentMode()
    {
        // The mode saved by setPlaylistMode; without one, the playlist's or the service's.
        String          savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0).getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistMode
        // constant. Example: after the shuffle box was tapped once from SEQUENTIAL, SHUFFLE is
        // stored and returned here whatever the playlist holds.
        PlaylistMode    result = ( savedMode == null ? null : PlaylistMode.valueOf(savedMode) );
        
        if ( result == null )
        {
            if ( playlist != null )
            {
                result = playlist.getPlaylistMode();
            }
            else if ( audioService != null )
            {
                result = audioService.getPlaylistMode();
            }
            else
            {
                // SEQUENTIAL is used only when there is no preference, playlist or service.
                result = PlaylistMode.SEQUENTIAL;
            }
        }
        return ( result );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Save list position and state.
     */
    private void
    saveListPosition()
    {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // The first visible row and its top pixel offset let setSelectionFromTop restore the exact
        // scroll. Example: row 4 scrolled 20 pixels up gives listIndex 4 and listTop -20; an empty
        // list gives offset 0.
        int top = ( view == null ? 0 : view.getTop() );
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if ( playlist != null )
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Determine whether a playlist is currently in use.
     * 
     * @return      true if a playlist is active.
     */
    final boolean
    isPlaybackActive()
    {
        // Most UI updates from the service are gated by this. It is true only when both objects
        // exist and isSamePlaylist accepts the service's playlist as this screen's.
        return ( (audioService != null) &&
                 (playlist != null) &&
                 playlist.isSamePlaylist(audioService.getPlaylist()) );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Determine whether a track has a cached local file.
     * 
     * @param       uri             URI of the track.
     * 
     * @return      true if the cached file exists.
     */
    final boolean
    isTrackCached(
        String          uri
    )
    {
        // A missing cache service or an empty or null URI gives false without touching the file
        // system; otherwise the answer is whether the file at the cache service's path for that
        // URI exists.
        return ( (cacheService != null) &&
                 (uri != null) &&
                 (uri.length() > 0) &&
                 new File(cacheService.getFilePath(uri)).exists() );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Determine whether the device may have a phone radio.
     * 
     * @return      true unless the device reports no phone type.
     */
    private boolean
    isWifiOnlyDevice()
    {
        boolean         result;
        
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // True when no TelephonyManager is returned or it reports a phone type other than
        // PHONE_TYPE_NONE; false only for a manager reporting PHONE_TYPE_NONE. setAsSound and
        // onCreateContextMenu both use this result for the ringtone item.
        result = ( (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) );
        return ( result );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Create a Share intent for the current track.
     * 
     * @return      The newly-created Intent.
     */
    private Intent
    createShareIntent()
    {
        Intent result;
        
        // Text precedence: the service's now-playing text, plus the current item's URI when it
        // shows one; otherwise describeItem of the playlist's current item; otherwise listening_to
        // with the station name.
        String msg = "";
        if ( (audioService != null) && audioService.hasCurrentTrack() )
        {
            String trackTitle = audioService.getNowPlayingText();
            // The no-track string is not shared as a title. Example: now-playing text "X" and a
            // current item showing URI u give the listening_to text for "X", a space, then u.
            if ( (trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)) )
            {
                msg = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if ( (item != null) && item.showsUri() )
            {
                if ( msg.length() > 0 )
                {
                    msg += " ";
                }
                msg += item.getUri();
            }
        }
        else if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
        {
            msg = describeItem(playlist.getCurrentItem());
        }
        // Also covers a service track whose text and URI both gave nothing, and an item that
        // describeItem turned into "".
        if ( msg.length() == 0 )
        {
            msg = getString(R.string.listening_to,
                            ThemeHelper.getStationName(this, themeId));
        }
        
        result = new Intent(Intent.ACTION_SEND);
        result.setType("text/plain");
        result.putExtra(Intent.EXTRA_TEXT, msg);
        
        return ( result );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Start the progress action view if the Refresh menu item has been
     * created, otherwise save progress request for later.
     */
    private void
    showRefreshProgress()
    {
        // The action view swaps the refresh icon for an indeterminate progress layout; without the
        // menu item yet, the request waits in refreshPending for onCreateOptionsMenu.
        if ( refreshMenuItem != null )
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Stop showing refresh progress.
     */
    final void
    hideRefreshProgress()
    {
        if ( refreshMenuItem != null )
        {
            refreshMenuItem.setActionView(null);
        }
        // Clearing refreshPending also drops a request still waiting for the menu, so it is not
        // replayed later.
        refreshPending = false;
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Update the playback UI based on current state.
     */
    final void
    updatePlaybackUi()
    {
        // Nothing changes unless the service is bound and plays this screen's playlist; otherwise
        // the values the receivers last wrote stay.
        if ( (audioService != null) && isPlaybackActive() )
        {
            if ( audioService.hasCurrentTrack() )
            {
                if ( trackTitleView == null )
                {
                    // trackTitleView is erased in onStop, so need to update
                    // it again.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means none is known and shows 0:00.
                if ( position != -1 )
                {
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }
                // Only while playing, and only with a time view to post on, progressRunnable is
                // scheduled one second ahead.
                if ( audioService.isPlaying() && (timeView != null) )
                {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // Buttons follow isPlaying, so a service that does not report playing shows Play after
            // this call.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Start saving the playlist off-thread.
     */
    final void
    savePlaylistToFile()
    {
        Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124430.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Radio124430_PlaylistManager.class);
        intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        // The playlist reaches the manager through its static setter rather than through the
        // intent, so it is set before startService; the PLAYLIST_SAVED answer is not acted on.
        Radio124430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Handle activity results.
     * 
     * @param       requestCode     ID of request.
     *
     * @param       resultCode      Result code.
     *
     * @param       data            Activity-specific data.
     */
    @Override
    protected void
    onActivityResult(
        int             requestCode,
        int             resultCode,
        Intent          data
    )
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Handle Back button press.
     */
    @Override
    public void
    onBackPressed()
    {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Handle button clicks.
     *
     * @param       view            View clicked.
     */
    @Override
    public void
    onClick(
        View            view
    )
    {
        if ( view != null )
        {
            int viewId = view.getId();
            if ( viewId == R.id.play )
            {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 with no playlist; before the service is bound it does nothing.
                if ( audioService != null )
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    service.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
                    this.startService(service);
                }
            }
            else if ( viewId == R.id.pause )
            {
                if ( audioService != null )
                {
                    // Pause and Stop go to the service whatever playlist it holds, unlike the
                    // context menu versions, which first check the row.
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if ( viewId == R.id.stop )
            {
                if ( audioService != null )
                {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if ( viewId == R.id.prev )
            {
                // With the service on this playlist, previous and next go through it and come back
                // as broadcasts; otherwise only the screen's playlist cursor moves and the rows
                // are redrawn, without playing anything.
                if ( isPlaybackActive() )
                {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if ( playlist != null )
                {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( viewId == R.id.next )
            {
                if ( isPlaybackActive() )
                {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if ( playlist != null )
                {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( viewId == R.id.indicator_shuffle_box )
            {
                // The box toggles between two modes only: any mode currentMode reports other than
                // SEQUENTIAL becomes SEQUENTIAL.
                if ( currentMode() == PlaylistMode.SEQUENTIAL )
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( viewId == R.id.indicator_repeat_box )
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, reading the
                // current mode from the screen's playlist; without a playlist it counts as OFF and
                // moves to ONE_TRACK.
                RepeatMode repeatMode = ( playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF );
                switch ( repeatMode )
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
    
    //-----------------------------------------------------------------------------
    @Override
    public boolean
    onContextItemSelected(
        android.view.MenuItem   item
    )
    {
        boolean         result = true;
        
        // Item IDs hold list positions; add the list offset.
        int itemId = item.getItemId();
        // An item id of -1 goes to the superclass without the offset being added.
        if ( itemId != -1 )
        {
            itemId += listOffset;
            // Each feature group checks its enable flag again, as onCreateContextMenu did when
            // adding the item.
            switch ( item.getGroupId() )
            {
            case RINGTONE_CONTEXT_GROUP:
                if ( ringtoneEnabled )
                {
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case NOTIFICATION_CONTEXT_GROUP:
                if ( notificationEnabled )
                {
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case ALARM_CONTEXT_GROUP:
                if ( alarmEnabled )
                {
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            case SHARE_CONTEXT_GROUP:
                if ( shareContextEnabled )
                {
                    Intent share = null;
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ( audioItem != null )
                        {
                            String text = describeItem(audioItem);
                            // describeItem gives "" for an item with neither title nor URI; the
                            // station name then fills the share text.
                            if ( text.length() == 0 )
                            {
                                text = getString(R.string.listening_to,
                                        ThemeHelper.getStationName(this, themeId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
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
                    if ( share != null )
                    {
                        startActivity(share);
                    }
                }
                break;
                
            case DELETE_CONTEXT_GROUP:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ( audioItem != null )
                    {
                        // With the cache service bound the delete is direct; otherwise an intent
                        // carrying the item's URI starts AudioCacheService to do it.
                        if ( cacheService != null )
                        {
                            cacheService.deleteItem(audioItem.getUri());
                        }
                        else
                        {
                            Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
                
            case PLAY_CONTEXT_GROUP:
                playTrack(itemId);
                break;
                
            case RESUME_CONTEXT_GROUP:
                // Resume takes the same path as Play: playTrack sends the play action for this
                // index.
                playTrack(itemId);
                break;
                
            case PAUSE_CONTEXT_GROUP:
                if ( (audioService != null) && (playlist != null) )
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause and Stop act only when the row is the current track of the same
                    // playlist the service holds; any other row is ignored.
                    if ( samePlaylist && playlist.isCurrentIndex(itemId) )
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        this.startService(new Intent(audioService.getPauseAction(), null,
                                                     this, audioService.getClass()));
                    }
                }
                break;
                
            case STOP_CONTEXT_GROUP:
                if ( (audioService != null) && (playlist != null) )
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ( samePlaylist && playlist.isCurrentIndex(itemId) )
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        this.startService(new Intent(audioService.getStopAction(), null,
                                                     this, audioService.getClass()));
                    }
                }
                break;
                
            case REMOVE_CACHE_CONTEXT_GROUP:
                if ( (audioService != null) && (playlist != null) )
                {
                    // If this is the current track, reset the player first.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // invalidate first records whether the row is the service's current track,
                    // whose position is then reset. A bound cache service also forces the redraw,
                    // after its stored progress for the row's URI is set to 0.
                    boolean invalidate = ( samePlaylist && playlist.isCurrentIndex(itemId) );
                    if ( invalidate )
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                    }
                    if ( cacheService != null )
                    {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        invalidate = true;
                    }
                    if ( invalidate )
                    {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                
            case FETCH_MEDIA_CONTEXT_GROUP:
                if ( (playlist != null) && (cacheService != null) )
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ( audioItem != null )
                    {
                        // This group cancels a running download of the item rather than fetching
                        // anything.
                        cacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
                
            case DOWNLOAD_CONTEXT_GROUP:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    
                    // Don't download and autoplay a live stream.
                    if ( (audioItem != null) &&
                         audioItem.isCacheable() &&
                         !audioItem.getType().isLiveStream() )
                    {
                        if ( cacheService != null )
                        {
                            // The two download groups differ only in the last argument and the
                            // AUTOPLAY extra, true here and false for DOWNLOAD_ONLY; the middle
                            // argument is false in both.
                            cacheService.download(audioItem.getUri(), false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
                
            case DOWNLOAD_ONLY_CONTEXT_GROUP:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                                        
                    // Don't download a live stream.
                    if ( (audioItem != null)  &&
                         audioItem.isCacheable() &&
                         !audioItem.getType().isLiveStream() )
                    {
                        if ( cacheService != null )
                        {
                            cacheService.download(audioItem.getUri(), false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
                
            case TRACK_INFORMATION_CONTEXT_GROUP:
                if ( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ( audioItem != null )
                    {
                        audioItem.getType().isLiveStream();
                        // pendingItem is set before showDialog because onPrepareDialog reads it to
                        // start the lookup and posts an error task when it is null.
                        pendingItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG);
                    }
                }
                break;
                
            default:
                // Unknown groups return the superclass result directly instead of true.
                return ( super.onContextItemSelected(item) );
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return ( result );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Handle initialization.
     *
     * @param       icicle          If not null, state to restore.
     */
    @Override
    public void
    onCreate(
        Bundle          icicle
    )
    {
        super.onCreate(icicle);

        setContentView(R.layout.audio_list);
        
        // Inflate the radio controls into the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            stub.setInflatedId(android.view.View.NO_ID);
            View controls = stub.inflate();
            if ( controls != null )
            {
                TextView trackTitle = (TextView)controls.findViewById(R.id.track_title);
                if ( trackTitle != null )
                {
                    try
                    {
                        trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch ( IllegalArgumentException ex )
                    {
                    	// Keep the default color if parsing fails.
                    }
                }
            }
            else
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Get handles to the buttons and register listeners.
        if ( playButton == null )
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }
        
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }
        
        if ( stopButton == null )
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        
        // Kept if already set, otherwise resolved before the action bar theme is applied.
        if ( themeId == -1 )
        {
            themeId = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null )
        {
            ThemeHelper.setupActionBar(actionBar, false, themeResolver.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        boolean hasSavedTrackInfo = false;
        
        if ( icicle != null )
        {
            // These keys match those written in onSaveInstanceState; a missing boolean reads as
            // false and a missing string as null.
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            // A lookup in progress or the info dialog showing counts as saved track info, which
            // below makes the playlist load with maximum age 0.
            hasSavedTrackInfo = ( pendingItem != null ) || showingTrackInfo;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if ( statusText != null )
            {
                // The saved title is shown at once, before any broadcast.
                setTrackTitle(statusText);
            }
            refreshPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        
        // Only a first creation auto-plays through updateListView; a recreation keeps whatever the
        // service is doing.
        pendingAutoSeek = ( icicle == null );
        
        // While the manager is busy loading or expanding, no new request is made; its answer comes
        // through the playlist receiver registered in onStart.
        if ( !Radio124430_PlaylistManager.isLoadingOrExpanding(this) )
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Radio124430_track_types,
                                                            R.array.Radio124430_track_files);
            if ( playlistExpandable )
            {
                // An expandable playlist gets the refresh item in the options menu.
                needRefreshAction = true;
                // Maximum age 0 when track info state was saved, otherwise 86,400,000
                // milliseconds, which is 24 hours.
                loadPlaylist(showingTrackInfo || hasSavedTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // Build the playlist from resources.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and listed at once; with no service bound yet, updateListView leaves
                // pendingAutoSeek set.
                playlist =
                    builder.setName(PLAYLIST_FILE)
                           .setTracks(this,
                                         R.array.Radio124430_track_files,
                                         R.array.Radio124430_track_titles,
                                         R.array.Radio124430_track_descriptions,
                                         R.array.Radio124430_track_types)
                           .setSource(PlaylistSource.AUTOMATIC)
                           .setPlaylistMode(currentMode())
                           .setRepeatMode(RepeatMode.OFF)
                           .setOwner(getClass().getName())
                           .build();
                updateListView(listView);
            }
        }
        else
        {
            // A fresh instance works out expandability and the refresh item itself; a recreated
            // one keeps the values restored from the bundle.
            if ( icicle == null )
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                                R.array.Radio124430_track_types,
                                                                R.array.Radio124430_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion in progress shows the refresh progress, not a load.
            if ( Radio124430_PlaylistManager.isExpanding(this) )
            {
                showRefreshProgress();
            }
        }
        
        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        
		ActivityHelper.init(this);
        
		// Save original rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        {
            rotation = display.getRotation();
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Create custom context menu items.
     *
     * @param       menu            Context menu.
     *
     * @param       view            The view that initiated the menu.
     *
     * @param       menuInfo        Information about the view.
     */
    @Override
    public void
    onCreateContextMenu(
        ContextMenu         menu,
        View                view,
        ContextMenu.ContextMenuInfo menuInfo
    )
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // menuInfo is cast to AdapterContextMenuInfo, which a ListView supplies for its rows.
        AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The offset position is used for the playlist lookup, but the item ids below keep the raw
        // row position, and onContextItemSelected adds listOffset again.
        final int position = itemInfo.position + listOffset;
        if ( (playlist != null) && playlist.isValidIndex(position) )
        {
            AudioItem item = playlist.getItem(position);
            if ( item != null )
            {
                String title = item.getTitle();
                menu.setHeaderTitle(title);
                // Track info is offered only for a non-null item; the feature items below depend
                // only on their flags and a valid position.
                menu.add(TRACK_INFORMATION_CONTEXT_GROUP, itemInfo.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item needs isWifiOnlyDevice() to return true, the opposite of the case
            // in which setAsSound refuses a ringtone.
            if ( ringtoneEnabled && isWifiOnlyDevice() )
            {
                menu.add(RINGTONE_CONTEXT_GROUP, itemInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if ( notificationEnabled )
            {
                menu.add(NOTIFICATION_CONTEXT_GROUP, itemInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmEnabled )
            {
                menu.add(ALARM_CONTEXT_GROUP, itemInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareContextEnabled )
            {
                menu.add(SHARE_CONTEXT_GROUP, itemInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    //-----------------------------------------------------------------------------
    @Override
    protected Dialog
    onCreateDialog(
        int             id
    )
    {
        Dialog          result;
        
        switch ( id )
        {
        case LOADING_DIALOG:
            result = DialogFactory.create(this);
            break;
            
        case TRACK_INFO_DIALOG:
            // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
            // reach its fields and scroll view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this)
                                    .setTitle(R.string.track_info_dialog_title)
                                    .setView(trackInfoView)
                                    .setPositiveButton(android.R.string.ok, new TrackInfoDialogClickListener(this))
                                    .setOnCancelListener(new TrackInfoDismissListener(this))
                                    .create();
            break;
            
        case GETTING_INFO_DIALOG:
            // Cancelling the progress dialog goes to TrackInfoLoaderCancelListener; the lookup
            // itself starts in onPrepareDialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            result = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TrackInfoLoaderCancelListener(this));
            break;
            
        default:
            result = super.onCreateDialog(id);
            break;
        }
        return ( result );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Create custom options menu items.
     *
     * @param        menu            Options menu.
     */
    @Override
    public boolean
    onCreateOptionsMenu(
        Menu            menu
    )
    {
        boolean         result;
        
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if ( shareMenuEnabled )
        {
            // Get the share action provider for the menu item and set its
            // history file and share intent.
            MenuItem item = menu.findItem(R.id.share);
			if ( item != null )
			{
                // The share intent is built once, from the current track at the time the menu is
                // created.
                ShareActionProvider share =  (ShareActionProvider)item.getActionProvider();
                if ( share != null )
                {
                    share.setShareHistoryFileName("share_history.xml");
                    share.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            // Remove the share menu item.
            menu.removeItem(R.id.share);
        }
        
        // Inflate the rest of the menu.
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only when needRefreshAction is set; a progress request made
		// before the menu existed is replayed now.
		if ( needRefreshAction )
		{
            refreshMenuItem = menu.findItem(R.id.refresh);
			if ( refreshPending )
			{
				showRefreshProgress();
			}
		}
		else
		{
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
        result = super.onCreateOptionsMenu(menu);
        
        return ( result );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Handle final shutdown.
     */
    @Override
    protected void
    onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService saved = audioService;
        // A running info lookup is cancelled with interruption allowed, and the pending item and
        // service reference are dropped.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if ( coverView != null )
        {
            // Clear image view references to bitmaps.
            coverView.setImageDrawable(null);
            coverView.setBackgroundDrawable(null);
            coverView = null;
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Handle list item clicks.
     * 
     * @param       l               ListView of items.
     * 
     * @param       v               Selected view.
     * 
     * @param       position        Selected view position.
     * 
     * @param       id              Selected view ID.
     */
    @Override
    protected void
    onListItemClick(
        ListView        l,
        View            v,
        int             position,
        long            id
    )
    {
        // Rows map to playlist indexes by adding listOffset; a negative result is ignored, and the
        // superclass is called either way.
        int index = position + listOffset;
        if ( index >= 0 )
        {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    //-----------------------------------------------------------------------------
    /**
     * Handle playback options menu selections.
     *
     * @param       item            Selected menu item.
     */
    @Override
    public boolean
    onOptionsItemSelected(
        MenuItem        item
    )
    {
        boolean         result = true;
        
        switch ( item.getItemId() )
        {
        case R.id.stop:
            if ( audioService != null )
            {
                // Stops the service whatever playlist it holds.
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
            
        case R.id.refresh:
            // The scroll position is saved first so updateListView can restore it when
            // PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            break;
            
        case R.id.share:
            // Built fresh when the item is chosen, unlike the provider's intent, which was built
            // with the menu.
            Intent intent = createShareIntent();
            startActivity(intent);
            break;
            
        case R.id.shuffle_mode_on:
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            // Shuffle items set result to false after acting, so ThemeHelper and then the
            // superclass still get the item.
            result = false;
            break;
            
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            result = false;
            break;
            
        case R.id.repeat_mode_off:
            // Repeat items act only with a playlist; without one they fall through to ThemeHelper
            // and the superclass.
            if ( playlist != null )
            {
                setRepeatMode(RepeatMode.OFF, null);
            }
            else
            {
                result = false;
            }
            break;
            
        case R.id.repeat_mode_single:
            if ( playlist != null )
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            }
            else
            {
                result = false;
            }
            break;
            
        case R.id.repeat_mode_all:
            if ( playlist != null )
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                result = false;
            }
            break;
            
        case R.id.goto_current_track:
            if ( playlist != null )
            {
                AudioService service = audioService;
                // The service keeps the index of the track it plays in the shared playlist.
                int index = playlist.getCurrentIndex();
                if ( playlist.isValidIndex(index) )
                {
                    // The playlist index becomes a row by subtracting listOffset. A valid index
                    // ends the case here; anything else falls through to the no-current-track
                    // toast.
                    getListView().setSelection(index - listOffset);
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        default:
            result = false;
            break;
        }
        // Items not handled above go to ThemeHelper first, then to the superclass.
        if ( !result )
        {
            result = ThemeHelper.handleOptionsItem(this, item);
            if ( !result )
            {
                result = super.onOptionsItemSelected(item);
            }
        }
        return ( result );
    }

    //-----------------------------------------------------------------------------
    /**
     * Save the list position when paused.
     */
    @Override
    protected void
    onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();
        // Saved on every pause, so a later updateListView after a reload or expansion can put the
        // list back at the same row.
        saveListPosition();
        retainingConfig = false;
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Prepare a modified version of the given dialog if necessary.
     */
    @Override
    protected void
    onPrepareDialog(
        int             id,
        Dialog          dialog
    )
    {
        super.onPrepareDialog(id, dialog);
        if ( id == TRACK_INFO_DIALOG )
        {
            // Results are shown only while showingTrackInfo is set. The title always appears,
            // falling back to track_has_no_title; artist, album, year, Shoutcast and description
            // each show heading, line and text only when non-empty, and hide all three otherwise.
            if ( showingTrackInfo && (trackInfoView != null) )
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( textView != null )
                {
                    if ( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) )
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) )
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLine != null )
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLine != null )
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) )
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if ( albumLine != null )
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if ( albumLine != null )
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) )
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if ( yearLine != null )
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if ( yearLine != null )
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                        
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) )
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                        
                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) )
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if ( textView != null )
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        
                        // Scroll to saved position after the layout is
                        // complete.
                        final ScrollView scroller =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scroller != null )
                        {
                            scroller.post(new Radio124430ScrollRunnable(this, scroller));
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if ( textView != null )
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The lookup starts each time this dialog is prepared. LiveInfoTask handles live streams,
        // AssetInfoTask handles items opened from the app's assets, and RemoteInfoTask handles the
        // rest, each with a callback that holds the item.
        if ( id == GETTING_INFO_DIALOG )
        {
            AudioItem item = pendingItem;
            if ( item != null )
            {
                if ( item.getType().isLiveStream() )
                {
                    pendingItem = item;
                    Radio124430MetadataCallback callback = new Radio124430MetadataCallback(this, item);
                    LiveInfoTask task = new LiveInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
                }
                else
                {
                    pendingItem = item;
                    TrackInfoResultListener callback = new TrackInfoResultListener(this, item);
                    if ( item.isAsset() )
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String filePath = item.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            
                            // The asset path is relative to the playlist's
                            // folder, if it has one.
                            String path = ( (folder != null) && !"".equals(folder) ? folder + "/" + filePath : filePath);
                            // Example: folder "f" and URI "a.mp3" open "f/a.mp3". openFd throws
                            // IOException when the asset cannot be opened; the lookup is then
                            // dropped and TrackInfoFallbackTask is posted to run after this method
                            // returns.
                            task.execute(getAssets().openFd(path));
                        }
                        catch ( IOException ex )
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if ( handler != null )
                            {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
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
                // With no pending item, TrackInfoErrorTask is posted instead of starting any
                // lookup.
                if ( handler != null )
                {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    //-----------------------------------------------------------------------------
    /**
     * Manage custom options menu items.
     *
     * @param        menu            Menu being prepared.
     */
    @Override
    public boolean
    onPrepareOptionsMenu(
        Menu            menu
    )
    {
        return ( super.onPrepareOptionsMenu(menu) );
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Handle restart.
     */
    @Override
    protected void
    onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed: an EXPANDED status re-expands, a SAVED status
        // reloads with a 24-hour limit, and any other status leaves the playlist as it is.
        if ( playlistExpandable )
        {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio124430_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist(86400000L);
            }
        }
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Restore instance state.
     */
    @Override
    protected void
    onRestoreInstanceState(
        Bundle          icicle
    )
    {
        super.onRestoreInstanceState(icicle);
        // Kept until onResume, which applies it to the list view and clears it.
        listState = icicle.getParcelable("listState");
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Handle resume.
     */
    @Override
    protected void
    onResume()
    {
        super.onResume();
        
        // Restore the saved list state, if any.
        if ( listState != null )
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }
    
    //-----------------------------------------------------------------------------
    /**
     * Note that the activity is retaining its instance across a
     * configuration change.
     */
    @Override
    public Object
    onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return ( super.onRetainNonConfigurationInstance() );
    }
    
    //-----------------------------------------------------------------------------
    /** 
     * Handle resume state storage.
     * 
     * @param       outState        Bundle in which resume state is returned.
     */
    @Override
    public void
    onSaveInstanceState(
        Bundle          outState
    )
    {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if ( pendingItem != null )
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read fresh only while the dialog shows; otherwise no offset is
        // written and onCreate restores 0.
        if ( showingTrackInfo && (trackInfoView != null) )
        {
            View container = trackInfoView.findViewById(R.id.scrollview);
            if ( container != null )
            {
                trackInfoScrollY = container.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Both refresh flags are saved so a recreated instance keeps the refresh item and can
        // replay a waiting progress request.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    //-----------------------------------------------------------------------------
    /**
     * Handle start.
     */
    @Override
    protected void
    onStart()
    {
        super.onStart();
        ActivityTracker.onStart(this);
        
        // Apply the action bar theme.
        ThemeHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Register for notifications.
        if ( !serviceBound && !bindRequested )
        {
            // A pending or completed bind is not repeated. The START intent is only used to bind
            // here; it is not passed to startService.
            bindRequested = true;
            Intent service = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound for the same span; serviceRequested is set until onStop.
        if ( !serviceRequested )
        {
            serviceRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so every start registers fresh ones.
        if ( audioReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
            filter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
            filter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
            filter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio124430$AudioServiceReceiver(this);
            if ( audioReceiver != null )
            {
                this.registerReceiver(audioReceiver, filter);
            }
        }
        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio124430$SetRingtoneReceiver(this);
            if ( ringtoneReceiver != null )
            {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.Garvalix.CoranRadio.Radio124430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Garvalix.CoranRadio.Radio124430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Garvalix.CoranRadio.Radio124430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Garvalix.CoranRadio.Radio124430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Garvalix.CoranRadio.Radio124430.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio124430$PlaylistManagerReceiver(this);
            if ( playlistReceiver != null )
            {
                this.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date if the service is already bound and on this playlist;
        // otherwise it does nothing.
        updatePlaybackUi();
    }

    //-----------------------------------------------------------------------------
    /**
     * Save the playlist, release services and receivers on stop.
     */
    @Override
    protected void
    onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if ( playlistExpandable && !Radio124430_PlaylistManager.isSavingOrExpanding(this) )
        {
            savePlaylistToFile();
        }
        if ( infoTask != null )
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        // Unbinds once a bind has been requested, even while it is still pending.
        if ( serviceBound || bindRequested )
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if ( serviceRequested )
        {
            unbindService(cacheConnection);
            serviceRequested = false;
        }
        if ( audioReceiver != null )
        {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The title view and seek bar are dropped so they are looked up again after a restart; a
        // null title view is also what makes updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;
        // Ends any refresh progress and forgets a waiting progress request.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    //-----------------------------------------------------------------------------
    /**
     * Handle user leaving activity.
     */
    @Override
    protected void
    onUserLeaveHint()
    {
        AudioService service = audioService;
    }
    
}
