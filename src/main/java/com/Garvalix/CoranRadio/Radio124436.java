/*
 * Shows one station's playlist as a list with transport controls, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. An expandable playlist is
 * loaded or rebuilt by Radio124436_PlaylistManager, whose result broadcasts
 * PlaylistManagerReceiver turns into a new shown playlist that is then handed to the service and
 * the list adapter; a non-expandable one is built directly from resource arrays. Playback commands
 * go out as service start intents, and the service's state, position, now-playing text and error
 * broadcasts come back through AudioServiceReceiver as title, time, seek bar and button updates.
 * Both bindings and the three receivers exist only between onStart and onStop. Scroll position,
 * playback order and repeat mode persist in preferences, and track-info dialog state persists in
 * the saved instance bundle.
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
 * Acts as its own click listener: onCreate attaches it to the play, pause and stop buttons, and
 * onClick also recognizes the previous, next, shuffle and repeat views by their ids.
 */
public class Radio124436 extends SherlockListActivity implements View.OnClickListener {
    private static boolean debugFlag = true;
    /**
     * Refresh item of the options menu, kept only while needRefreshAction holds. showProgress and
     * hideProgress swap its action view, and it stays null before the menu is built, after the
     * item is removed, and whenever the refresh action is not wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and restored from the saved bundle on recreation.
     */
    private boolean needRefreshAction;
    /**
     * True only when onCreate ran without a saved bundle; updateListView uses it to start the
     * first track once, then clears it.
     */
    boolean needsListReload;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Playlist shown by the list. For an expandable playlist it stays null until the playlist
     * manager reports a load or expansion, and each report replaces the whole object.
     */
    Playlist playlist;
    /**
     * -1 marks the theme as not yet looked up, so onCreate resolves it only once.
     */
    int themeId = -1;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop reset it to null, which also makes
     * updateNowPlaying fetch the title from the service again.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; updateNowPlaying also posts progressRunnable to it.
     */
    TextView currentTimeView;
    /**
     * Seek bar; only the Stopped branch of AudioServiceReceiver looks it up, and onStop clears it.
     */
    SeekBar progressBar;
    private ImageView artView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Bound playback service; null before binding and after onDestroy, so code here tests it
     * before use.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound and bindRequested together track the audio binding: bindRequested marks a
     * bindService call that may not have connected yet, and onStop unbinds when either is set.
     */
    boolean serviceBound = false;
    /**
     * Set by onStart before the cache bind and cleared by onStop after unbinding.
     */
    boolean cacheBound = false;
    private boolean bindRequested = false;
    /**
     * Blinks the time display: the Paused broadcast and a paused playlist after loading start it,
     * and the Preparing, Playing and Stopped broadcasts stop it.
     */
    ProgressTimer progressTimer = new ProgressTimer(new Radio124436ProgressTimerListener(this));
    /**
     * Posted to the time view one second ahead by updateNowPlaying while the service is playing.
     */
    Runnable progressRunnable = new Radio124436PositionUpdateRunnable(this);
    /**
     * Posts the reset and error runnables from onPrepareDialog for dialog 3.
     */
    private final Handler handler = new Handler();
    AsyncLoadTask playlistLoadTask = null;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Added to list positions to get playlist indices, and subtracted when a playlist index is
     * turned back into a list selection.
     */
    private int listOffset;
    /**
     * True when the playlist comes from the playlist manager rather than straight from the arrays;
     * it enables saving in onStop and refreshing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Item whose info dialog is being prepared; onSaveInstanceState stores it under
     * GettingTrackInfo so a recreated activity knows a lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another.
     */
    private Toast toast = null;
    private int lastRotation = -1;
    
    private static ThemeResolver actionBarHelper = new ThemeResolver();

    /**
     * Whether the track-info dialog is up; saved and restored with the bundle.
     */
    boolean showingTrackInfo;
    /**
     * Records a showProgress call made before the refresh item existed, so onCreateOptionsMenu can
     * start the spinner later.
     */
    private boolean progressPending;
    boolean extraFlag = false;

    /**
     * Last text given to setTrackTitle; saved in the bundle and compared with no_track by the
     * Stopped and now-playing branches.
     */
    String statusText;

    /**
     * Track-info dialog content, inflated once in onCreateDialog for dialog 2 and filled by
     * onPrepareDialog on every show.
     */
    private View trackInfoView;
    /**
     * Running metadata lookup started by onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    TrackInfoTask trackLoadTask;
    /**
     * Scroll offset of the info dialog, saved only while that dialog shows.
     */
    int trackInfoScrollY;
    /**
     * Metadata fields shown by dialog 2; any null or empty field hides its heading, divider and
     * text, and all of them survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * List scroll state taken in onRestoreInstanceState and applied once in onResume, then
     * dropped.
     */
    private Parcelable savedListState;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio124436CacheStateTask trackInfoTask;
    
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Feature switches: they are not reassigned in this class, so the context menu offers only
     * track info and share, and onCreateOptionsMenu removes the share action item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = false;
    /**
     * Connection objects passed to bindService and unbindService; the same instance must be used
     * for both calls.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnection2(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Builds the "listening to" text for an item: its title with artist,
     * album and year, followed by its URI for remote items.
     */
    private String formatTrackLabel(AudioItem item) {
        // Worked examples: title "T", artist "A" and year "Y" give "T (A, Y)". Only album "B"
        // gives "T (B)". A remote item then gets a space and its URI appended, as in "T (A, Y)
        // uri". An empty title falls back to the URI alone, and a null item gives an empty
        // text.
        String trackLabel = "";
        String title = "";
        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                // fieldFound means an artist is present.
                boolean fieldFound = (artist != null && artist.length() > 0);
                boolean albumFound = (album != null && album.length() > 0);
                boolean yearFound = (year != null && year.length() > 0);
                trackLabel = title;
                if (fieldFound || albumFound || yearFound) {
                    trackLabel += " (";
                    // Artist leads and album and year follow with comma separators, so artist and
                    // year without album give "A, Y" inside the parentheses.
                    if (fieldFound) {
                        trackLabel += artist;
                        if (albumFound) {
                            trackLabel += ", " + album;
                        }
                        if (yearFound) {
                            trackLabel += ", " + year;
                        }
                    } else if (albumFound) {
                        trackLabel += album;
                        if (yearFound) {
                            trackLabel += ", " + year;
                        }
                    } else if (yearFound) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                // This runs even when no metadata was found, so a remote item titled T with no
                // other fields gives "T uri".
                if (item.showsUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.getUri();
                }
            }
            else {
                String filename = item.getUri();
                if (filename != null && filename.length() > 0) {
                    trackLabel = item.getUri();
                }
            }
        }
        // An empty label stays empty instead of being wrapped in listening_to, so callers such as
        // createShareIntent and the share context entry can put the station name in its place.
        return trackLabel.length() == 0 ? "" : getString(R.string.listening_to, trackLabel);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any value other than the three
     * ringtone, notification and alarm constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when no title view can be found, so the text still reaches the
     * saved bundle and the Stopped-state comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing when the layout has no time view.
     */
    void setTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * AudioServiceReceiver ignores every broadcast unless this holds, and updateNowPlaying and the
     * previous and next buttons depend on it as well; it fails while the service is unbound or no
     * playlist is loaded.
     */
    final boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // true when the given URI has a cached file on storage
    boolean isCached(String uri) {
        // The file checked is the path the cache service derives from the URI; an unbound cache
        // service or an empty URI gives false.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Shows exactly one of the play and pause buttons when both exist. Pause appears only if the
     * player is playing and the service plays the shown playlist, so playback of any other
     * playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlayerPlaying) {
        boolean isPlaying = (isPlayerPlaying && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pulls title, elapsed time and button state from the service; nothing changes unless the
     * service is bound and plays the shown playlist.
     */
    final void updateNowPlaying() {
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // Runs only while the title view reference is unset, as after playTrack or
                    // onStop clear it; setTrackTitle then looks the view up again.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                // A position of -1 means none is known and is shown as 0:00.
                if (pos != -1) {
                    setTimeText(TimeFormat.format(pos));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Keeps the elapsed time moving while playing: progressRunnable is posted to
                    // the time view one second later.
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Starts the playlist manager service with a LOAD request for the same file name that
     * expandPlaylist and savePlaylist use. maxAge is passed through in milliseconds; callers here
     * pass 0 or 86400000, one day.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.action.LOAD", null, this,
                Radio124436_PlaylistManager.class);
        intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124436_playlist.json");
        intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise hands the current playlist to the existing
     * one, then scrolls to the position saveListPosition stored.
     */
    private void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124436);
                setListAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Without a saved position, both defaults are 0, so the list shows its first row at
            // the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // on a fresh start, play the first track unless the service is already on this playlist
            if (needsListReload && playlist != null && audioService != null) {
                boolean isValidTrackIndex = playlist.isSamePlaylist(audioService.getPlaylist());
                // The start needs the service to be idle, or active on another playlist; in any
                // other state nothing starts.
                if (audioService.isIdle() ||
                    (audioService.isActive() && !isValidTrackIndex)) {
                    playTrack(0);
                }
                // Cleared whenever this check runs, so a later reload of the list never starts
                // playback again.
                needsListReload = false;
            }
        }
    }

    /**
     * Sets the order on both the shown playlist and the service's playlist, which may be a
     * different object, then stores it as PLAYLIST_MODE, the value getPlaybackOrder reads first.
     * The options menu passes a null message and gets no toast; the shuffle button passes one.
     */
    private void applyPlaybackOrder(PlaylistMode playbackOrder, String toastMessage) {
        if (playlist != null) {
            playlist.setPlaylistMode(playbackOrder);
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playbackOrder);
        }
        SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and the shown playlist and stores it as REPEAT_MODE in
     * the same preference file as the playback order; a null or empty message shows no toast.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Empty or null messages are dropped; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Radio124436 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates. Everything is ignored unless the
     * service plays the shown playlist; onStart registers it and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        final Radio124436 activity;
        public AudioServiceReceiver(Radio124436 activity) {
            this.activity = activity;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (activity.isServicePlayingPlaylist()) {
                if ("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.Garvalix.CoranRadio.extra.STATE");
                    intent.getIntExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown name, so the STATE extra must carry the
                    // name of a PlayerState constant.
                    PlayerState state = PlayerState.valueOf(stateName);
                    switch (state) {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // blinking stops and the seek bar and time return to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // updateNowPlaying reads the real position and schedules the ticking; the time
                    // view is then made visible after blinking stops, whatever phase the blink was
                    // in.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Shows play and starts blinking the time display; the position stays as last
                    // reported.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTimer != null) {
                            progressTimer.startBlinking();
                        }
                        break;
                    // Unlike the other cases, this one looks up the seek bar itself before zeroing
                    // it and the time.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressTimer != null && currentTimeView != null) {
                            progressTimer.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track text, so a
                        // stop removes a track name or error message but keeps that placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    // The list is redrawn after every state change, whichever state it was.
                    BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION extra sets both the seek bar, when present, and the time
                    // text; a missing extra counts as position 0.
                    int seekPos;
                    if (progressBar != null) {
                        seekPos = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPos);
                        setTimeText(TimeFormat.format(seekPos));
                    }
                    else {
                        seekPos = intent.getIntExtra("com.Garvalix.CoranRadio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(seekPos));
                    }
                }
                else if ("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty text turns into an empty title
                    // while the service is stopped and the current title is anything but no_track,
                    // so a stop is not followed by the old track name again.
                    String nowPlayingText = intent.getStringExtra("com.Garvalix.CoranRadio.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = activity.getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    activity.setTrackTitle(nowPlayingText);
                }
                else if ("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED".equals(action)) {
                    // nothing to update on track changes
                }
                else if ("com.Garvalix.CoranRadio.broadcast.ERROR".equals(action)) {
                    // A present message replaces the title and thereby also becomes statusText.
                    String errorMessage = intent.getStringExtra("com.Garvalix.CoranRadio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reports the outcome of a request started by startSetRingtone with a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        final Radio124436 activity;
        public SetRingtoneReceiver(Radio124436 activity) {
            this.activity = activity;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
            }
            else if ("com.Garvalix.CoranRadio.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(activity, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the shown one and
     * is pushed to the service and the list; a failed load triggers an expansion from the arrays;
     * an expansion error stops the spinner and shows a toast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio124436 activity;
        public PlaylistManagerReceiver(Radio124436 activity) {
            this.activity = activity;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or has the one about to be replaced, so the service is then switched to the new
                // one below.
                boolean servicePlayingOldPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                        servicePlayingOldPlaylist = true;
                    }
                }
                // A loaded playlist always starts with repeat off and the saved, or else the
                // current, playback order.
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playbackOrder = getPlaybackOrder();
                // The manager hands over its result through its static current playlist, not
                // through the intent.
                Playlist newPlaylist = Radio124436_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playbackOrder);
                    updateServicePlaylist(audioService, activity.playlist);
                    updateListView(activity.getListView());
                    // The loaded playlist is written back right away; an expansion instead asks
                    // the manager to save through SAVE_AFTER_EXPANDING, which is why the expanded
                    // branch below does not call this.
                    savePlaylist();
                    if (servicePlayingOldPlaylist) {
                        audioService.setPlaylist(activity.playlist);
                        audioService.refresh();
                    }
                    updateNowPlaying();
                    // A paused playback of this playlist gets its blinking time display back after
                    // the reload.
                    if (audioService != null && isServicePlayingPlaylist() &&
                        audioService.getState() == PlayerState.Paused) {
                        if (progressTimer != null) {
                            progressTimer.startBlinking();
                        }
                    }
                }
            }
            else if ("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayingOldPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                        servicePlayingOldPlaylist = true;
                    }
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Radio124436_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playbackOrder);
                    updateServicePlaylist(audioService, activity.playlist);
                    updateListView(activity.getListView());
                    if (servicePlayingOldPlaylist) {
                        audioService.setPlaylist(activity.playlist);
                        audioService.refresh();
                    }
                }
                // The spinner started by expandPlaylist stops here even when the manager returned
                // no playlist.
                hideProgress();
            }
            else if ("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING gets a
                    // reaction and other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideProgress();
                        Toast.makeText(activity, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the service's place in it. When the
     * service's playlist does not match the shown one, it must be the same playlist as
     * newPlaylist, or the method returns and the service keeps what it has. A null service or
     * playlist makes this a no-op.
     */
    private void updateServicePlaylist(AudioService audioService, Playlist newPlaylist) {
        if (audioService != null &&
            newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points, in the new
                    // playlist, at the item the service is playing. Otherwise that item is searched
                    // there, first as an object and then by URI. Example: index 2 while the playing item
                    // now sits at 5 gives 5. An item found neither way gives -1, and an invalid
                    // index leaves the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's current player state, which
                // saveListPosition later stores as playerState.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // The same setPlaylist-then-refresh pair comes before the commands that playTrack and
            // onClick send.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Stores the first visible row and its pixel offset for updateListView, plus the playlist's
     * player state and current index. Example: row 12 scrolled 30 pixels above the top of the list
     * stores listIndex 12 and listTop -30.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // An empty list has no child view, so the offset is stored as 0.
        int top = (firstView == null) ? 0 : firstView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    // getPlayerState must not return null here, as name() is called on its result.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final PlaylistMode getPlaybackOrder() {
        // The order saved by applyPlaybackOrder; without one, the playlist's or the service's.
        String savedOrder = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // valueOf throws when the saved name is not a PlaylistMode constant.
        PlaylistMode playbackOrder = (savedOrder == null) ? null : PlaylistMode.valueOf(savedOrder);
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                playbackOrder = audioService.getPlaylistMode();
            }
            else {
                // With no saved order, no playlist and no service, playback is sequential.
                playbackOrder = PlaylistMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Makes position the shown playlist's current index and asks the service to play it. The item
     * is read from the adapter, so position must be valid there; with no bound service the index
     * still moves but nothing is sent.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());
                // TRACK_INDEX tells the service which entry to play.
                intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the title view reference makes the next updateNowPlaying pull the title
                // from the service.
                trackTitleView = null;
                // When not yet bound, the same play intent is used for binding and
                // updateNowPlaying is not called now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks mounted external storage, a playlist, a valid index and the item type in that order,
     * showing a long toast for the first failure. Only a non-live item reaches SetRingtoneService,
     * with its folder and type, and the answer returns through SetRingtoneReceiver.
     */
    private void startSetRingtone(int position, int type) {
        boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isExternalStorageMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone; notification and alarm sounds
                        // proceed on devices without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a plain-text ACTION_SEND intent. With a current track in the service, the text is
     * listening_to with the now-playing title, plus the URI for items that show it; otherwise the
     * shown playlist's current item goes through formatTrackLabel. Any empty result falls back to
     * listening to the station name.
     */
    private Intent createShareIntent() {
        String shareMessage = "";
        // add the current track name
        if (audioService != null &&
            audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is not a real title, so it is left out of the message.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareMessage += getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.showsUri()) {
                if (shareMessage.length() > 0) {
                    shareMessage += " ";
                }
                shareMessage += audioItem.getUri();
            }
        }
        else {
            // This branch is taken whenever the service is unbound or has no current track, and an
            // index of -1 leaves the message empty.
            if (playlist != null &&
                playlist.getCurrentIndex() != -1) {
                shareMessage += formatTrackLabel(playlist.getCurrentItem());
            }
        }
        if (shareMessage.length() == 0) {
            shareMessage = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        return intent;
    }

    /**
     * Swaps a spinner layout into the refresh action. Before the menu exists it only sets
     * progressPending, which onCreateOptionsMenu replays.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears both the spinner and any pending request, so a spinner asked for before the menu
     * existed does not appear later.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A new playlist,
     * given no tracks here and owned by this activity, with the current order and repeat off, is
     * first set as the manager's current playlist; then the EXPAND intent names the four arrays
     * and the file to save into.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio124436_PlaylistManager.class);

        // Create a new Playlist
        Playlist newPlaylist = new PlaylistBuilder(this)
            .setName("Radio124436/radio_playlist_504414_378700_124436")
            .setSource(PlaylistSource.AUTOMATIC)
            .setPlaylistMode(getPlaybackOrder())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        // If the builder returns null, the user sees an error and the list is redrawn with the
        // playlist it already had.
        if (newPlaylist != null) {
            Radio124436_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124436_track_files);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124436_track_titles);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124436_track_descriptions);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124436_track_types);
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124436_playlist.json");
            intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PlaylistManagerReceiver handles PLAYLIST_EXPANDED or
            // ERROR_EXPANDING.
            showProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    final void savePlaylist() {
        Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.action.SAVE", null, this,
                Radio124436_PlaylistManager.class);
        intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124436_playlist.json");
        // The manager reads what to save from its static current playlist, so this must be set
        // before the SAVE intent starts.
        Radio124436_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * ActivityTracker is told before the default handling, which may finish the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play first hands the shown playlist to the service; pause and stop just send their actions.
     * Previous and next go to the service only while it plays this playlist; otherwise they move
     * the shown playlist's current index and redraw the list without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist; PLAYER_TYPE 3
                    // is the same value onStart binds with.
                    intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // toggle shuffle mode
                if (getPlaybackOrder() == PlaylistMode.SEQUENTIAL) {
                    // Only SEQUENTIAL counts as off, so any other order switches back to
                    // SEQUENTIAL on the next tap.
                    applyPlaybackOrder(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyPlaybackOrder(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // toggle repeat mode
                RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, reading the mode from the shown playlist, or starting from OFF without one.
                switch (repeatMode) {
                case OFF:
                    applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Context entries carry the row position as their item id and the action as their group id, as
     * set in onCreateContextMenu; the position plus listOffset gives the playlist index. Every
     * recognized group reports the event as handled, even when a check inside it fails, and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean isHandled = false;
        int position = item.getItemId();
        // An item id of -1 carries no position, so the superclass handles the item.
        if (position != -1) {
            int pos = listOffset + position;
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    startSetRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    startSetRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    startSetRingtone(pos, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Shares the long-pressed item rather than the playing one; an empty label falls back
            // to the station name as createShareIntent does.
            case 4:
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String shareMessage = formatTrackLabel(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, ThemeHelper.getStationName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Records the item and shows dialog 3; onPrepareDialog then starts the lookup that
            // fits the item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the item into the cache with autoplay, the third download argument
            // matching the AUTOPLAY extra of the intent path; live streams and items that are not
            // cacheable are skipped. With the cache service unbound the request goes as a DOWNLOAD
            // intent instead.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.getUri(), false, true);
                        }
                        else {
                            Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            // Same as group 11 but without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.getUri(), false, false);
                        }
                        else {
                            Intent intent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
                playTrack(pos);
                break;
            case 15:
                playTrack(pos);
                break;
            // Pause is sent only when the chosen row is the current track of the same playlist the
            // service holds; for any other row nothing happens.
            case 16:
                if (audioService != null &&
                    playlist != null) {
                    boolean isSameTrack = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isSameTrack = playlist.isCurrentIndex(pos);
                    }
                    if (isSameTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Stop follows the same rule as pause: only the service's current track of this
            // playlist can be stopped from its row.
            case 17:
                if (audioService != null &&
                    playlist != null) {
                    boolean isSameTrack = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isSameTrack = playlist.isCurrentIndex(pos);
                    }
                    if (isSameTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the row's saved progress to 0. For the track the service is on, its position
            // is reset too; for other rows only the cache record changes, and only with the cache
            // service bound. The list redraws when something was reset.
            case 18:
                if (audioService != null &&
                        playlist != null) {
                    boolean playerStopped = false;
                    boolean isSameTrack = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        isSameTrack = playlist.isCurrentIndex(pos);
                    }
                    if (isSameTrack) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        playerStopped = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(pos), 0);
                        }
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(pos), 0);
                            playerStopped = true;
                        }
                    }
                    if (playerStopped) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly, or through a DELETE intent to AudioCacheService
            // when it is unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.getUri());
                        }
                        else {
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
            // Reached by every recognized group, so all of them report handled.
            isHandled = true;
        }
        else {
            isHandled = super.onContextItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Builds the layout, controls and action bar, restores the dialog and spinner state, then
     * obtains a playlist: an expandable one is requested from the playlist manager, a fixed one is
     * built from the arrays and shown at once. If the manager is already loading or expanding,
     * only the flags and spinner are set and the result is left to the receiver registered in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The control bar comes from a ViewStub inflated with the radio controls layout; if
        // inflation gives no view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID means the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView titleTextView = (TextView) inflated.findViewById(R.id.track_title);
                if (titleTextView != null) {
                    // An IllegalArgumentException from the color parse is swallowed and the title
                    // keeps its layout color.
                    try {
                        titleTextView.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                    }
                }
            }
        }
        // Only play, pause and stop get this activity as their click listener here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        // The action bar is set up and then themed with the theme id resolved above.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false, actionBarHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        boolean needTrackInfo = false;
        // A saved bundle means recreation: the dialog fields, status text and flags come back so
        // dialogs and the title can be shown again.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // needTrackInfo only changes the max age of the saved playlist load below.
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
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
            // Restoring progressPending lets a spinner requested before recreation start once the
            // new menu is built.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start may start playback on its own; see updateListView.
        needsListReload = (savedInstanceState == null);
        // With no manager operation under way, expandability decides between loading a saved
        // playlist and building one here.
        if (!Radio124436_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124436_track_types, R.array.Radio124436_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist is accepted for up to one day
                loadPlaylistWithMaxAge((showingTrackInfo || needTrackInfo) ? 0 : 86400000L);
            }
            else {
                // A fixed playlist is complete from the four arrays, so it is built and shown
                // right away without the playlist manager.
                playlist = new PlaylistBuilder(this)
                    .setName("Radio124436/radio_playlist_504414_378700_124436")
                    .setTracks(this, R.array.Radio124436_track_files, R.array.Radio124436_track_titles, R.array.Radio124436_track_descriptions, R.array.Radio124436_track_types)
                    .setSource(PlaylistSource.AUTOMATIC)
                    .setPlaylistMode(getPlaybackOrder())
                    .setRepeatMode(RepeatMode.OFF)
                    .setOwner(getClass().getName())
                    .build();
                updateListView(listView);
            }
        }
        else {
            // With a saved bundle the flags were already restored, so they are recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio124436_track_types, R.array.Radio124436_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back; it waits in progressPending until the
            // menu exists.
            if (Radio124436_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActivityHelper.init(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for a row, using the row position as item id and the action as
     * group id, as onContextItemSelected expects. Rows outside the playlist get no entries. Track
     * info needs a real item; the other entries follow the feature flags, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // menuInfo is cast to AdapterContextMenuInfo, which holds for the list view registered in
        // onCreate.
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates each dialog once per id: 0 from DialogFactory, 2 the track-info view with OK and
     * cancel listeners, 3 an indeterminate progress dialog shown while info is fetched.
     * onPrepareDialog fills contents on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 0:
            dialog = DialogFactory.create(this);
            break;
        case 2:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogFlagClickListener(this))
            .setOnCancelListener(new ResetFlagOnCancelListener(this))
            .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelAndRefreshDialogListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the radio menu, then the default menu. The share item stays only with
     * shareActionEnabled. The refresh item stays only with needRefreshAction and is remembered for
     * the spinner, and a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) share.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The intent is built when the menu is created, so it describes the track
                    // current at that moment.
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running info lookup and drops the references to the service, the pending info item
     * and the art view's drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService svc = audioService;
        if (trackLoadTask != null) {
            trackLoadTask.cancel(true);
            trackLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (artView != null) {
            artView.setImageDrawable(null);
            artView.setBackgroundDrawable(null);
            artView = null;
        }
    }

    /**
     * A tap plays the tapped row; the index is the position plus listOffset, and a negative result
     * is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index =  listOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Shuffle choices apply without a toast and stay unhandled, so ThemeHelper and the superclass
     * still see them. Repeat choices count as handled only when a playlist exists; the remaining
     * cases always count as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
            applyPlaybackOrder(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            applyPlaybackOrder(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                applyRepeatMode(RepeatMode.OFF, null);
                isHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                AudioService svc = audioService;
                // The service keeps the index of the track it plays in the shared playlist.
                int index = playlist.getCurrentIndex();
                // A valid index scrolls its row into view; an invalid one, or no playlist, falls
                // through to the no_current_track toast.
                if (playlist.isValidIndex(index)) {
                    getListView().setSelection(index - listOffset);
                    isHandled = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            isHandled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first so the list can return to it once the expanded
            // playlist is shown.
            saveListPosition();
            expandPlaylist();
            isHandled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            isHandled = true;
            break;
        case R.id.share:
            Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            isHandled = true;
            break;
        default:
            break;
        }
        if (!isHandled) {
            isHandled = ThemeHelper.handleOptionsItem(this, item);
        }
        if (!isHandled) {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }
    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills dialogs before each show. Dialog 2 shows the stored track info, hiding each empty
     * field's heading, divider and text. Dialog 3 starts the lookup for trackInfoItem: a
     * live-stream task, an asset task on a descriptor from the app's assets, or a remote task on
     * the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String text = null;
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = null;
                titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text rather than a blank line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    else {
                        text = trackInfoTitle;
                    }
                    titleTextView.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the fields below is handled the same way: null or empty hides all three
                // views, and any text shows them again, since the dialog is reused between shows.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than run at once, so it happens after this method
                            // returns and the new text is set.
                            scrollView.post(new ScrollToEndRunnable(this, scrollView));
                        }
                    }
                }
            }
            break;
        case 3:
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams get LiveInfoTask on the URI; every task is kept in trackLoadTask so
                // onDestroy can cancel it.
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;
                    LiveInfoTask infoTask = new LiveInfoTask(new MetadataResultCallback(this, item));

                    trackLoadTask = infoTask;
                    infoTask.execute(new String[] { item.getUri() });
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback2 callback = new TrackInfoCallback2(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackLoadTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String filename = item.getUri();
                            // Asset names are relative to the playlist folder when it has one.
                            // Example: folder "d" and URI "x" open "d/x"; a null or empty folder
                            // opens "x".
                            String path = (playlist != null) ? playlist.getFolder() : null;
                            if (path != null && !"".equals(path)) {
                                filename = path + '/' + filename;
                            }
                            afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackLoadTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ResetDisplayRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackLoadTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            }
            else {
                // Showing dialog 3 without an item posts ToastErrorRunnable instead of starting a
                // lookup.
                if (handler != null) {
                    handler.post(new ToastErrorRunnable(this));
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, the manager's stored status decides what a restart does:
     * EXPANDED expands again, SAVED reloads the file with a one-day max age of 86400000 ms, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio124436_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Only stashes the list state; onResume applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityTracker.onResume(this);
    }

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state and everything onCreate reads back: the info item still loading,
     * the dialog flag and fields, the info scroll offset, the spinner and refresh flags,
     * expandability and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is saved only while the info dialog shows; otherwise onCreate reads
                // its default of 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated start
     * neither binds nor registers twice; onStop undoes all of it. updateNowPlaying at the end
     * changes nothing until a bound service plays this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        ThemeHelper.updateActionBar(getSupportActionBar(), this.themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bind while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set here and by the connection, and cleared in onStop.
        if (!cacheBound) {
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filters use CATEGORY_DEFAULT, so broadcasts must match one of the listed actions to
        // reach these receivers.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, audioFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * info task, unbinds both services and unregisters the receivers, then drops cached view
     * references so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
            !Radio124436_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // A merely requested bind is also undone, because bindService registers the connection
        // before it connects.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Cleared so setTrackTitle and the Stopped branch look the views up again after the next
        // start.
        trackTitleView = null;
        progressBar = null;
        hideProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }
}
