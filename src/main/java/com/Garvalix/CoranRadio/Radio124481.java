/*
 * A list screen for one fixed radio playlist built from resource arrays; tracks are played through
 * a bound AudioService, and a context menu offers share, track info, ringtone and cache actions.
 * onCreate either builds the playlist directly from the arrays or asks the playlist manager
 * service to load or expand it, and PlaylistManagerReceiver later installs that result and calls
 * refreshList. onStart binds the audio and cache services and registers three receivers, and
 * onStop saves the playlist, unbinds, unregisters and drops cached views. audioService is null
 * until the connection delivers it and again after onDestroy, so its uses check it first. Playlist
 * and repeat modes are stored in shared preferences and applied to both the activity's playlist
 * and the service's.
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
 * Handles clicks for play, pause and stop (wired in onCreate) and also for the prev, next, shuffle
 * and repeat ids. Most fields are package-private so the receivers, the service connections and
 * the timer callbacks can reach them.
 */
@SuppressWarnings("deprecation")
public class Radio124481
extends SherlockListActivity
implements View.OnClickListener {

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog makes onPrepareDialog start the task that fetches track details;
     * DIALOG_TRACK_INFO then displays them. Dialog id 0 is built by DialogFactory.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids
    private static final int Radio124481_CONTEXT_MENU_RINGTONE = 1;
    /**
     * Group ids pick the action in onContextItemSelected, while item ids carry the list position.
     * onCreateContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups; the others are handled in onContextItemSelected but never added here.
     */
    private static final int Radio124481_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int Radio124481_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int Radio124481_CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int Radio124481_CONTEXT_MENU_TRACK_INFO = 6;
    private static final int Radio124481_CONTEXT_MENU_SAVE = 11;
    private static final int Radio124481_CONTEXT_MENU_DOWNLOAD = 12;
    private static final int Radio124481_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int Radio124481_CONTEXT_MENU_PLAY = 14;
    private static final int Radio124481_CONTEXT_MENU_PLAY_OR_PAUSE = 15;
    private static final int Radio124481_CONTEXT_MENU_PAUSE = 16;
    private static final int Radio124481_CONTEXT_MENU_STOP = 17;
    private static final int Radio124481_CONTEXT_MENU_RESET_COMPLETED_TO_ZERO = 18;
    private static final int Radio124481_CONTEXT_MENU_DELETE_DOWNLOADED_FILE = 19;

    private static boolean isActive = true;
    private static ThemeResolver actionBarHelper = new ThemeResolver();
    private Radio124481$PlaylistManagerReceiver playlistReceiver;
    private PlaylistCacheSyncTask2 playlistLoadTask;
    /**
     * Saved reference to the current view for the "Track Info" dialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from its scroll view in onSaveInstanceState and
     * restored in onCreate.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings are kept in the bundle across recreation and shown by
     * onPrepareDialog, where a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Because it is saved in the bundle, onCreate can tell
     * that an info request was pending. It is cleared when an asset cannot be opened and in
     * onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the playlist goes through the playlist manager (load, expand, save) rather than
     * being built directly from the arrays in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only for a creation without saved state. refreshList then starts track 0 once, if the
     * service is idle, and clears the flag.
     */
    boolean firstLoad;
    /**
     * Set while the configuration is being retained and cleared in onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Saved list state for the playlist.
     */
    private Parcelable listState;
    /**
     * Saved refresh menu item from onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show progress made before the refresh menu item existed.
     * onCreateOptionsMenu honours it, and it is kept in the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists need
     * it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to each list position to get a playlist index, and subtracted again when scrolling to
     * a playlist index.
     */
    private int listOffset;
    /**
     * The current Playlist instance.
     */
    Playlist playlist;
    // Progress Tracking
    SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText and dropped in onStop along with the other cached views.
     */
    TextView timeView;
    private TextView trackTitleView;
    // Media Button Views
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Mirrors the last text passed to setTrackTitle even when the title view is missing. The
     * receivers compare it with the no-track string, and it is kept in the bundle.
     */
    String statusText;
    /**
     * Set through the service connection. It is null before binding completes and after onDestroy.
     */
    AudioService audioService;
    /**
     * Broadcast receiver listening for messages from AudioService.
     */
    private Radio124481$AudioServiceReceiver audioServiceReceiver;
    /**
     * Set as soon as the cache bind is requested in onStart, so onStop unbinds even if the
     * connection never came up.
     */
    boolean cacheServiceBound;
    /**
     * When this is null, the save, download and delete actions fall back to startService intents,
     * while cancel and reset do nothing for the cache.
     */
    AudioCacheService audioCacheService;
    /**
     * Broadcast receiver listening for messages from SetRingtoneService.
     */
    private Radio124481$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means not yet resolved; onCreate fills it in from ThemeHelper.
     */
    int themeIndex = -1;
    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Shared toast instance.
     */
    private Toast toast = null;
    /**
     * Flag set when the audio service is bound.
     */
    boolean serviceBound = false;
    /**
     * Flag set when {@code bindService} is called.
     */
    private boolean bindRequested = false;
    /**
     * Controls whether or not the ringtone feature is enabled for the activity.
     */
    private boolean ringtoneEnabled = false;
    /**
     * Controls whether or not the notification sound feature is enabled for the activity.
     */
    private boolean notificationSoundEnabled = false;
    /**
     * Controls whether or not the alarm sound feature is enabled for the activity.
     */
    private boolean alarmSoundEnabled = false;
    /**
     * Controls whether or not the share track feature is enabled for the activity.
     */
    private boolean shareEnabled = true;
    /**
     * Whether the share action is shown on the Action Bar.
     */
    private boolean showShareAction = false;
    boolean pendingRefresh = false;
    /**
     * Handler for executing code on the main UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Both connections and the timer callback are built with this activity so they can write its
     * fields directly.
     */
    private ServiceConnection serviceConnection = new Radio124481AudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new Radio124481CacheServiceConnection(this);
    ProgressTimer positionTicker = new ProgressTimer(new TimerCallback(this));
    /**
     * Updater for position text, run on the UI thread.
     */
    Runnable positionUpdater = new Radio124481PositionUpdater(this);

    /**
     * Builds the "listening to" text: the title, then album, artist and year in parentheses joined
     * by ", ", skipping empty parts, then the URI when the item is a shareable link. Example:
     * title "T", no album, artist "A", year "Y" gives "T (A, Y)". A null item gives an empty
     * text.
     */
    private String describeItem(AudioItem item) {
        String prefixText = "";
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        // A null item leaves prefixText empty, so the method returns an empty string rather than
        // the listening-to text.
        if (item != null) {
            prefixText = item.getTitle();
            if (prefixText != null && prefixText.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Only the parts that are present go inside the parentheses, so no stray commas
                // appear. Example: album "B" and year "Y" without artist give "T (B, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    prefixText += " (";
                    if (hasAlbum) {
                        prefixText += album;
                        if (hasArtist) {
                            prefixText = prefixText + ", " + artist;
                        }
                        if (hasYear) {
                            prefixText = prefixText + ", " + year;
                        }
                    } else if (hasArtist) {
                        prefixText += artist;
                        if (hasYear) {
                            prefixText = prefixText + ", " + year;
                        }
                    } else if (hasYear) {
                        prefixText += year;
                    }
                    prefixText += ")";
                }

                if (item.showsUri()) {
                    if (prefixText.length() > 0) {
                        prefixText += " ";
                    }
                    prefixText += item.getUri();
                }
            } else {
                // With no title the URI stands alone, even when showsUri is false, and a missing
                // URI gives an empty string.
                prefixText = item.getUri();
                if (prefixText != null && prefixText.length() > 0) {
                    prefixText = item.getUri();
                } else {
                    prefixText = "";
                }
            }
        }
        // Returning empty lets callers fall back to the station name.
        return prefixText.length() == 0 ? "" : getString(R.string.listening_to, prefixText);
    }

    /**
     * Initiate saving the track at the given integer index as a ringtone, notification
     * sound, or alarm sound, according to the given type.
     *
     * @param trackIndex The integer index of the track to save.
     * @param type       One of the RingtoneManager types RINGTONE, NOTIFICATION, or ALARM.
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Writing a ringtone needs mounted external storage; otherwise the toast names the
        // requested type through getRingtoneTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist's asset folder and the type. Its
                        // outcome arrives as a RINGTONE_SET or ERROR broadcast, which
                        // SetRingtoneReceiver turns into a toast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than refreshThreshold
     * milliseconds. PlaylistManagerReceiver's LOADED and NOT_LOADED branches handle the outcome.
     */
    private void requestPlaylistLoad(long refreshThreshold) {
        Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.action.LOAD", null, this,
                Radio124481_PlaylistManager.class);
        intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124481_playlist.json");
        intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshThreshold);
        startService(intent);
    }

    /**
     * Installs or updates the list adapter, restores the scroll position kept by saveListPosition,
     * and performs the one-time autoplay. A null list view does nothing.
     */
    void refreshList(ListView playlistView) {
        if (playlistView != null) {

            PlaylistAdapter adapter;
            // The adapter is created once with this row layout; later calls only swap in the
            // current playlist.
            if (getListAdapter() == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124481);
                setListAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                // Both values default to 0, so the first run opens at the top of the list.
                int index = sharedPrefs.getInt("listIndex", 0);
                int top = sharedPrefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Runs only on the first load after a fresh creation, and only once the service and
            // the playlist both exist. If the service is not bound yet, firstLoad stays set for a
            // later call.
            if (firstLoad && playlist != null && audioService != null) {
                // Playback starts only if the service is idle (stopped), whichever playlist it
                // holds. A paused or playing service is left alone.
                if (audioService.isIdle()) {
                    playTrackAt(0);
                }
                firstLoad = false;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then stores it
     * under PLAYLIST_MODE, where getPlaylistMode reads it back. commit writes synchronously before
     * the toast.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showMessage(toastText);
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, then stores it under
     * REPEAT_MODE in the same preferences file. Menu callers pass null text, so no toast appears.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showMessage(toastText);
        }
    }

    /**
     * Internal helper method to toast some text in the activity.  Only use from the UI thread.
     *
     * @param messageText The text to display.
     */
    private void showMessage(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            // One Toast is reused, so a new message replaces the text on screen instead of
            // queueing behind the last one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * Show the pause button while this playlist is playing, and the play button otherwise.
     */
    void updatePlayControls(boolean playing) {
        // The pause button shows only when playing is true and the service holds this playlist; in
        // every other case the play button is shown. Both buttons are found lazily.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean isCached(String uri) {
        // True only with a bound cache service, a non-empty URI, and a file at the path the cache
        // service gives for it.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Initiate playing the track at the given integer index into the current
     * playlist.
     *
     * @param trackIndex The index of the track to play.
     */
    void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The playlist's index is set first so the service receives it already pointing at the
            // chosen track.
            playlist.setCurrentIndex(trackIndex);
        }
        // Requires an adapter installed by refreshList, because getListAdapter is used without a
        // null check. Nothing plays without a bound service or an item at that row.
        if ((AudioItem) getListAdapter().getItem(trackIndex) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Auto-resume is turned off so that a track the user picks starts fresh.
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updateNowPlaying rewrite the title, because it
            // only writes it when this view is null.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind; bindRequested
            // stops onStart from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track
     * selected in it when both describe the same playlist.
     */
    static void syncServicePlaylist(Radio124481 radio, Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. A service holding no playlist
        // just receives the new one.
        if (radio.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist matches the activity's current one, only the player
                // state is copied. When it matches neither that nor newPlaylist, the method
                // returns without handing anything over.
                if (!servicePlaylist.matches(radio.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only while it points at the service's current
                    // item in newPlaylist. Otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by its URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but item 3 of newPlaylist is not the
                    // service's current item. The item is looked up and found at index 5, so index
                    // 5 is applied. If neither the item nor its URI is found, index becomes -1.
                    if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index),
                            radio.audioService.getCurrentItem())) {
                        AudioItem currentItem = radio.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when newPlaylist accepts it as valid; otherwise
                    // the playlist's own index stays.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied in so that rows and controls reflect whether this
                // playlist is playing or paused.
                newPlaylist.setPlayerState(radio.audioService.getState());
            }
            radio.audioService.setPlaylist(newPlaylist);
            radio.audioService.refresh();
        }
    }

    final boolean isPlayingPlaylist() {
        // Gates the receivers and the controls, so broadcasts about another playlist held by the
        // service are ignored here.
        return ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    private boolean hasTelephony() {
        // Assumed true when no TelephonyManager is available; only a phone type of NONE counts as
        // having no telephony.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Create the intent to share what is being listened to.
     */
    private Intent createShareIntent() {
        String shareMessage = "";
        // The service's now-playing text comes first, leaving out the no-track text, with the URI
        // appended when the item shows it. Without a current track in the service, the playlist's
        // current item is described through describeItem.
        if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                shareMessage = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.showsUri()) {
                if (shareMessage.length() > 0) {
                    shareMessage += " ";
                }
                shareMessage += currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareMessage = describeItem(playlist.getCurrentItem());
        }
        // When nothing above produced text, the station name for the current theme is shared
        // instead.
        String shareText = shareMessage.length() == 0
                ? getString(R.string.listening_to, ThemeHelper.getStationName(this, themeIndex)) : shareMessage;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Show progress in the refresh action, or remember to do so once the action exists.
     */
    private void showLoadingIndicator() {
        // The refresh item exists only after onCreateOptionsMenu has kept it. Until then the
        // request is remembered and carried out when the menu is built.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The pending request is cleared too, so a later menu build does not start a spinner that is
     * no longer wanted.
     */
    final void hideLoadingIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Update the user interface to correctly represent the current information in the audioService
     * instance.
     */
    final void updateNowPlaying() {
        // Does nothing unless the service is playing this playlist.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view is not cached, which happens after
                // playTrackAt or onStop has cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 means none is known, and it shows as "0:00".
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                // While playing, positionUpdater is posted to run on the UI thread one second
                // later.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Finds the time view on first use. If the layout has none, the text is dropped.
     */
    void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        // Only the three RingtoneManager types are accepted; any other value throws. setAsRingtone
        // calls this on its error paths, so it must receive one of them.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    void setTrackTitle(String trackTitle) {
        // statusText is updated before the view lookup so the title survives even when the view is
        // absent.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio124481_PlaylistManager.class);
        // The built playlist carries only a name, source, modes and owner. It becomes the
        // manager's current playlist before EXPAND is started, and the resource arrays passed in
        // the extras supply the tracks.
        Playlist playlistToExpand = new PlaylistBuilder(this)
                .setName("Radio124481/radio_playlist_504414_378700_124481")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName())
                .build();

        if (playlistToExpand != null) {
            Radio124481_PlaylistManager.setCurrentPlaylist(playlistToExpand);
            expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio124481_track_files);
            expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio124481_track_titles);
            expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio124481_track_descriptions);
            expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio124481_track_types);
            expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124481_playlist.json");
            // The expanded playlist is also written to the same JSON file that requestPlaylistLoad
            // reads.
            expandIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showLoadingIndicator();
        } else {
            // If the playlist could not be built, a toast explains it and the list is redrawn with
            // whatever playlist is already present.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final PlaylistMode getPlaylistMode() {
        // The mode saved by setPlaylistMode; without one, the playlist's or the service's.
        String savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null);
        // The stored value is a name written by setPlaylistMode; a name that is not a PlaylistMode
        // constant makes valueOf throw.
        PlaylistMode playlistMode = (savedMode == null) ? null : PlaylistMode.valueOf(savedMode);

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                // With no saved mode, no playlist and no service, SEQUENTIAL is the default.
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void saveListPosition() {
        // Saves the first visible row and its pixel offset from the top, which refreshList gives
        // back to setSelectionFromTop. With no child views the offset stays 0.
        int listIndex = getListView().getFirstVisiblePosition();
        View child = getListView().getChildAt(0);
        int listTop = 0;
        if (child != null) {
            listTop = child.getTop();
        }
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                // The player state and current index are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Static so the receivers can call it. It acts only when both the ticker and the time view
     * exist, and it makes the time visible again.
     */
    static void stopPositionTimer(Radio124481 radio) {
        if (radio.positionTicker != null && radio.timeView != null) {
            radio.positionTicker.stop();
            radio.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar on first use, then sets it and the time text back to zero.
     */
    static void resetPositionDisplay(Radio124481 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    final void savePlaylistFile() {
        Intent updatePlaylistIntent = new Intent("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.action.SAVE",
                null, this, Radio124481_PlaylistManager.class);
        updatePlaylistIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
                "Radio124481_playlist.json");
        // The playlist reaches the manager through its static current playlist, so it is set
        // before the SAVE intent is started.
        Radio124481_PlaylistManager.setCurrentPlaylist(playlist);
        startService(updatePlaylistIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before the default back handling finishes the activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the activity's playlist to the service and starts it at the playlist's
        // current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, the service steps back. Otherwise only the
            // local current index moves and the rows are redrawn, and nothing plays.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                // As with prev, a playlist the service is not playing only changes which row is
                // current.
                playlist.moveToNext(AdvanceReason.MANUAL);
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the shuffle box acts as a
            // two-way toggle.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist it
            // counts as OFF, so the first tap selects ONE_TRACK.
            RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        boolean handled = false;

        // The item id is the list position given in onCreateContextMenu. Adding listOffset turns
        // it into a playlist index; for example, offset 0 and position 4 give index 4.
        int index = item.getItemId();
        if (index != -1) {
            index = listOffset + index;
            switch (item.getGroupId()) {
                case Radio124481_CONTEXT_MENU_RINGTONE:
                    // A disabled feature still reports the selection as handled, so it does not
                    // reach the default handling.
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;

                case Radio124481_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;

                case Radio124481_CONTEXT_MENU_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;

                case Radio124481_CONTEXT_MENU_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String shareMessage = "";
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // The shared text is built from the selected row, not from the
                                // playing track, and falls back to the station name when the item
                                // gives no text.
                                shareMessage = describeItem(selectedItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            ThemeHelper.getStationName(this, themeIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;

                // Both branches store the item. showDialog then leads onPrepareDialog to pick the
                // info task type and start it.
                case Radio124481_CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (selectedItem.getType().isLiveStream()) {
                                trackInfoItem = selectedItem;
                            } else {
                                trackInfoItem = selectedItem;
                            }
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case Radio124481_CONTEXT_MENU_SAVE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams are fetched. The third
                        // argument and the AUTOPLAY extra are true here and false in DOWNLOAD,
                        // which is otherwise the same.
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.getUri(), false, true);
                                } else {
                                    Intent saveIntent = new Intent(
                                            "com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    saveIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", selectedItem.getUri());
                                    saveIntent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
                                    startService(saveIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case Radio124481_CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.getUri(), false, false);
                                } else {
                                    Intent saveIntent = new Intent(
                                            "com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    saveIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", selectedItem.getUri());
                                    saveIntent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
                                    startService(saveIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case Radio124481_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent fallback as there
                    // is for download and delete.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    handled = true;
                    break;

                case Radio124481_CONTEXT_MENU_PLAY:
                    playTrackAt(index);
                    handled = true;
                    break;

                case Radio124481_CONTEXT_MENU_PLAY_OR_PAUSE:
                    // Play-or-pause behaves exactly like play, restarting the selected track.
                    playTrackAt(index);
                    handled = true;
                    break;

                case Radio124481_CONTEXT_MENU_PAUSE: {
                    // Pause only if this is the current track of the playing playlist
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && (playlist.isCurrentIndex(index))) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    handled = true;
                    break;
                }
                case Radio124481_CONTEXT_MENU_STOP: {
                    // Stop playing if this is the currently playing track
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && (playlist.isCurrentIndex(index))) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    handled = true;
                    break;
                }
                case Radio124481_CONTEXT_MENU_RESET_COMPLETED_TO_ZERO: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh;
                        // For the track that is playing, the service position is also reset. For
                        // any other row only the cache progress is set to 0. The rows are redrawn
                        // only when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(index))) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }

                        if (refresh) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case Radio124481_CONTEXT_MENU_DELETE_DOWNLOADED_FILE:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // to a started service when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.Garvalix.CoranRadio.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", selectedItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The stub is replaced by the radio controls layout. A colour string that fails to parse
        // leaves the title in its default colour.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View layoutView = controlsStub.inflate();
            if (layoutView != null) {
                TextView titleText = (TextView) layoutView.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        titleText.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException ignored) {

                    }

                }
            } else {
                // If inflation returns no view, the stub is hidden so it takes no space.
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found and wired here; updatePlayControls later only toggles their
        // visibility.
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
        if (themeIndex == -1) {
            themeIndex = ThemeHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setupActionBar(actionBar, false,
                    actionBarHelper.resolve(this, "list"));
            ThemeHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView playlistView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(playlistView);

        boolean showingOrGettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info request was pending or the dialog was showing when the
            // activity was destroyed.
            showingOrGettingTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back on screen at once, before any service connection exists.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrGettingTrackInfo = false;
        }

        // Only a fresh creation autoplays; a recreation such as a rotation keeps whatever the
        // service is doing.
        firstLoad = savedInstanceState == null;

        // A load or expansion that is already running is not restarted; PlaylistManagerReceiver
        // installs its result when it arrives.
        if (!Radio124481_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio124481_track_types,
                    R.array.Radio124481_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted unless track info is being restored
                requestPlaylistLoad(!showingTrackInfo && !showingOrGettingTrackInfo ? 86400000L : 0L);
            } else {

                // A playlist that cannot be expanded is built in place from the four resource
                // arrays and shown at once, without the manager.
                playlist = new PlaylistBuilder(this)
                        .setName("Radio124481/radio_playlist_504414_378700_124481")
                        .setTracks(this,
                        R.array.Radio124481_track_files,
                        R.array.Radio124481_track_titles,
                        R.array.Radio124481_track_descriptions,
                        R.array.Radio124481_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();

                refreshList(playlistView);
            }
        } else {

            // Only a fresh creation recomputes whether the playlist can be expanded; a recreation
            // keeps the flags restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio124481_track_types,
                        R.array.Radio124481_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio124481_PlaylistManager.isExpanding(this)) {
                showLoadingIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ActivityHelper.init(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Menu items get the raw list position as their id, and onContextItemSelected adds
        // listOffset again.
        int trackIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(Radio124481_CONTEXT_MENU_TRACK_INFO,
                        info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                // With no item at a valid index, a generic header is used and no track info entry
                // is offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(Radio124481_CONTEXT_MENU_RINGTONE,
                        info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(Radio124481_CONTEXT_MENU_NOTIFICATION_SOUND,
                        info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(Radio124481_CONTEXT_MENU_ALARM_SOUND,
                        info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Radio124481_CONTEXT_MENU_SHARE_TRACK,
                        info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater secondInflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = secondInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new OkListener(this))
                        .setOnCancelListener(new CancelListener(this))
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel listener receives this activity so that dismissing the progress
                // dialog can reach the running request.
                progressDialog.setOnCancelListener(new Radio124481ProgressCancelListener(this));
                break;
            }
            case 0:

                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share entries are inflated first and the default entries afterwards.
        MenuInflater shareInflater = getSupportMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        shareInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it describes what was
                    // playing at that moment.
                    Intent content = createShareIntent();
                    provider.setShareIntent(content);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        shareInflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            // The refresh item is kept for show and hide. A spinner requested earlier through
            // startProgressWhenActionReady starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                // Progress was requested before the refresh action was inflated
                showLoadingIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        AudioService tempAudioService = audioService;
        // Cancelling the info task keeps its result from reaching a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        // The drawables are dropped so this activity's images are not kept alive past onDestroy.
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int index, long id) {
        int trackIndex = listOffset + index;
        // A negative index after the offset is ignored rather than passed to playTrackAt.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
        super.onListItemClick(listView, view, index, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent createShareIntent = createShareIntent();
                startActivity(createShareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the item also reaches ThemeHelper and
            // the default handling.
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
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService currentService = audioService;
                    // The service keeps the index of the track it plays in the shared playlist.
                    int currentIndex = playlist.getCurrentIndex();
                    if (playlist.isValidIndex(currentIndex)) {
                        // The list row is the playlist index minus listOffset. An invalid index
                        // falls through to the no-current-track toast.
                        getListView().setSelection(currentIndex - listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }

        // An unhandled item goes to ThemeHelper first and then to the default menu handling.
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The scroll position is saved every time the screen leaves the foreground.
        saveListPosition();
        retainingConfiguration = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The details are written only while showingTrackInfo is set, and each section is
            // shown only when its text is non-empty.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll defers it until the dialog has been laid out.
                                scrollView.post(new ScrollToBottomRunnable(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use LiveInfoTask, assets use AssetInfoTask, and everything else uses
            // RemoteInfoTask. The task is stored so onDestroy can cancel it.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;

                    // Live streams get their callback type, and every other item shares one result
                    // callback.
                    LiveInfoTask newLiveInfoTask = new LiveInfoTask(new RingtoneTaskCallback(this, item));
                    trackInfoTask = newLiveInfoTask;

                    newLiveInfoTask.execute(item.getUri());

                } else {
                    trackInfoItem = item;
                    RingtoneResultCallback resultCallback = new RingtoneResultCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask newFileInfoTask = new AssetInfoTask(resultCallback);
                        trackInfoTask = newFileInfoTask;
                        try {
                            String dataSource = item.getUri();
                            // Assets are opened relative to the playlist folder. An empty or null
                            // folder, or no playlist yet, opens the URI as is.
                            String filesDir = (playlist != null) ? playlist.getFolder() : null;
                            if (filesDir != null
                                    && !"".equals(filesDir)) {
                                // Example: folder "f" and URI "a.mp3" open "f/a.mp3" from the
                                // assets.
                                dataSource = filesDir + "/" + dataSource;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(dataSource);
                            newFileInfoTask.execute(afd);
                        } catch (IOException e) {
                            // A failed open clears the task and the item, so no request stays
                            // pending, and the error is reported through the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ItemErrorRunnable(this, item));
                            }
                        }


                    } else {
                        RemoteInfoTask newRemoteInfoTask = new RemoteInfoTask(resultCallback);
                        trackInfoTask = newRemoteInfoTask;
                        newRemoteInfoTask.execute(item.getUri());
                    }
                }

            } else {
                // With no item to look up, a message is posted through the handler.
                if (handler != null) {
                    handler.post(new NoPlaylistRunnable(this));
                }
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
        // After a return to the screen, an expanded playlist is expanded again and a saved one is
        // reloaded within one day. Other statuses, and playlists that cannot be expanded, change
        // nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio124481_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The list state is applied once in onResume and then cleared.
        listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the configuration is being retained; onPause clears the flag.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys written here match those read back in onCreate and onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read from its live view only while it is showing;
        // otherwise the last saved value is not written again.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewObject != null) {
                    trackInfoScrollY = scrollViewObject.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        ThemeHelper.updateActionBar(getSupportActionBar(), themeIndex);

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while a first one is still connecting, for example one
        // started by playTrackAt.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent(
                    "com.Garvalix.CoranRadio.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service keeps the rows' cache state; onStop unbinds it.
        if (!cacheServiceBound) {
            cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field back to null, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
            filter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
            filter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
            filter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio124481$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio124481$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Garvalix.CoranRadio.Radio124481.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio124481$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date in case the service is already bound and playing.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist if it is currently expandable
        if (playlistExpandable && !Radio124481_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }

        // The service is unbound once a bind has been requested, even before the connection is
        // live. The bind flags are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // The cached views are dropped and looked up again lazily after the next start.
        trackTitleView = null;
        seekBar = null;

        // Hiding the indicator also clears any pending request to show progress.
        hideLoadingIndicator();

        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService activeService = audioService;
    }

}
