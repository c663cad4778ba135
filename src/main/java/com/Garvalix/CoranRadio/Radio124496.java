/*
 * Shows a fixed radio playlist, defined by resource arrays, as a list with play, pause, stop,
 * previous, next, shuffle and repeat controls. Context-menu actions cover track info, ringtone,
 * notification and alarm sounds, sharing and the offline cache. The playlist is either built
 * directly from the arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio124496_PlaylistManager, whose broadcasts return through the playlist receiver. Between
 * onStart and onStop the activity binds the audio and cache services and registers three receivers
 * that write into the package-visible fields here. List scroll position is kept in the activity's
 * own preferences, and playlist and repeat modes in the shared AudioActivity preferences.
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
import android.content.Context;
import android.media.AudioManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio124496
    extends SherlockListActivity
    implements View.OnClickListener {
  /**
   * Name given to every playlist this activity builds, both from the arrays in onCreate and in
   * expandPlaylist.
   */
  private static final String PLAYLIST_ID = "Radio124496/radio_playlist_504414_378700_124496";

  /**
   * Storage file named in the manager's LOAD, EXPAND and SAVE requests.
   */
  private static final String PLAYLIST_FILENAME = "Radio124496_playlist.json";
  private static boolean enabled = true;
  /**
   * 86,400,000 ms is 24 hours. It is the max age sent with LOAD from onCreate and after a SAVED
   * status in onRestart.
   */
  static final int REFRESH_INTERVAL_MILLISECS = 86400000;

  /**
   * History file handed to the share action provider.
   */
  private static final String SHARE_HISTORY_FILENAME = "share_history.xml";
  /**
   * Dialog ids used by onCreateDialog and onPrepareDialog. The context menu shows the progress
   * dialog (3), and preparing that dialog starts the info fetch.
   */
  private static final int DIALOG_ABOUT = 0;
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  /**
   * Created once for the class; onCreate resolves it with the "list" key when setting up the
   * action bar.
   */
  private static ThemeResolver themeResolver;

  static {

    Radio124496.themeResolver = new ThemeResolver();
  }

  /**
   * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a showRefreshProgress call made before the menu item existed. onCreateOptionsMenu
   * replays it, and it survives recreation as StartProgressWhenActionReady.
   */
  private boolean progressPending;
  /**
   * Decides whether the refresh menu item is kept. onCreate sets it from playlistExpandable or
   * restores it from saved state.
   */
  private boolean needRefreshAction;
  private Radio124496$PlaylistManagerReceiver playlistManagerReceiver;
  boolean dirty;
  /**
   * When false, onCreateOptionsMenu removes the share item.
   */
  private boolean showShareAction;
  /**
   * The ringtone, notification, alarm and share flags gate both the context-menu entries and their
   * handlers; the constructor enables only sharing.
   */
  private boolean notificationEnabled;
  private boolean ringtoneEnabled;
  /**
   * True when the activity is created without saved state. The first updateList that sees both a
   * playlist and the service may autoplay item 0, then clears this flag.
   */
  boolean initialLoad;
  /**
   * Whether the playlist comes from the manager service rather than straight from the arrays. It
   * drives the refresh action, the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;
  private boolean alarmEnabled;
  private boolean shareEnabled;
  private boolean configurationRetained;
  private ImageButton playButton;
  private ImageView backgroundView;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Stays -1 until onCreate asks ThemeHelper for the theme id.
   */
  int theme;
  /**
   * Added to list positions to get playlist indices, and subtracted when scrolling to a playlist
   * index.
   */
  private int listOffset;
  /**
   * List scroll state from the saved bundle; it is applied once in onResume and then dropped.
   */
  private Parcelable listState;
  private TextView trackTitleView;
  /**
   * Display rotation at creation, or -1 if no display was found.
   */
  private int rotation;
  /**
   * STREAM until onStart reads the preference.
   */
  private PlayerType playerType;
  AsyncLoadTask playlistLoadTask;
  /**
   * The activity's playlist. The playlist receiver replaces it, and it is handed to the audio
   * service with setPlaylist.
   */
  Playlist playlist;
  /**
   * A single toast reused by showToast, so repeated mode changes update one toast.
   */
  private Toast toast;
  /**
   * Views shared with the receivers. They are looked up lazily, and seekBar is cleared in onStop,
   * so each may be null.
   */
  SeekBar seekBar;
  TextView timeCurrentView;
  /**
   * Built once per activity with a blink runnable. The Paused state starts it and other player
   * states stop it.
   */
  ProgressTimer progressTimer;
  /**
   * May be null at any point; every use here checks first, and onDestroy clears audioService.
   */
  AudioService audioService;
  AudioCacheService cacheService;
  /**
   * When bound is true, playItem refreshes the UI instead of binding again. connected marks the
   * cache binding made in onStart and released in onStop.
   */
  boolean bound;
  boolean connected;
  /**
   * Set when bindService is called for the player, so onStart and playItem do not bind twice
   * before the connection reports. onStop unbinds if either this or bound is set.
   */
  private boolean bindRequested;

  private Radio124496$AudioServiceReceiver audioServiceReceiver;
  private Radio124496$SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheRefreshTask124496 cacheRefreshTask;
  /**
   * Main-thread handler that posts track-info fallbacks and error toasts out of onPrepareDialog.
   */
  private final Handler handler = new Handler();

  /**
   * Connection objects passed to bindService, and again to unbindService in onStop.
   */
  private ServiceConnection playerConnection = new PlayerServiceConnection124496(this);
  private ServiceConnection cacheConnection = new CacheServiceConnection124496(this);
  /**
   * Item whose information is being fetched. It is saved as GettingTrackInfo so a recreated
   * activity knows a fetch was under way.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * Posted on the time view one second ahead by updatePlayerUi while playing.
   */
  Runnable positionUpdater;
  private View trackInfoView;
  /**
   * Track info shown by onPrepareDialog and kept across recreation through the instance state
   * bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Last title passed to setTrackTitle, even when no view is present; the receivers compare it
   * with the no_track string.
   */
  String statusText;
  /**
   * Restored from the bundle; onPrepareDialog fills the info dialog only when this is true.
   */
  boolean showingTrackInfo;

  public Radio124496() {
    super();
    theme = -1;
    playerType = PlayerType.STREAM;
    toast = null;
    bound = false;
    bindRequested = false;
    ringtoneEnabled = false;
    notificationEnabled = false;
    alarmEnabled = false;
    shareEnabled = true;
    showShareAction = false;
    dirty = false;
    rotation = -1;
    // The timer and updater are built once per instance, so the receivers and updatePlayerUi
    // start, stop and post the same objects.
    progressTimer = new ProgressTimer(new BlinkRunnable124496(this));
    positionUpdater = new PlaybackProgressUpdater124496(this);
  }

  /**
   * Builds the share and "listening to" text for one item. Example: title "T", artist "A", year
   * "Y" gives "T (A, Y)", and an item with detail then gets " " plus its name appended. With no
   * title, only the name is used. For a null item, or one with no title or name, the empty string
   * is returned.
   */
  private String getListeningText(AudioItem audioItem) {
    String s = "";
    if (audioItem != null) {
      String itemTitle = audioItem.getTitle();
      if (itemTitle != null && itemTitle.length() > 0) {
        s = itemTitle;
        String artist = audioItem.getArtist();
        String album = audioItem.getAlbum();
        String year = audioItem.getYear();
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // Detail parts follow the title in artist, album, year order, comma-separated, and missing
        // ones are skipped. For example, album "B" and year "Y" with no artist gives "T (B, Y)".
        if (haveArtist || haveAlbum || haveYear) {
          s = s + " (";
          if (haveArtist) {
            s = s + artist;
            if (haveAlbum) {
              s = s + ", " + album;
            }
            if (haveYear) {
              s = s + ", " + year;
            }
          } else if (haveAlbum) {
            s = s + album;
            if (haveYear) {
              s = s + ", " + year;
            }
          } else if (haveYear) {
            s = s + year;
          }

          s = s + ")";
        }
        if (audioItem.showsUri()) {
          if (s.length() > 0) {
            s = s + " ";
          }
          s = s + audioItem.getUri();
        }
      } else {
        String itemName = audioItem.getUri();
        if (itemName != null && itemName.length() > 0) {
          s = audioItem.getUri();
        }
      }
    }
    // Non-empty text is wrapped in the listening_to resource format.
    return s.length() == 0 ? "" : getString(R.string.listening_to, new Object[]{s});
  } 

  /**
   * Asks SetRingtoneService to set playlist item i as sound type j (1, 2 or 4, see
   * getRingtoneTypeName); the answer arrives as a broadcast to the SetRingtoneReceiver. Each
   * refusal ends with a long toast: no mounted external storage, no playlist, an invalid index or
   * missing item, a live stream, or a ringtone on a device without phone service.
   */
  private void setItemAs(int i, int j) {
    boolean flag = "mounted".equals(Environment.getExternalStorageState());
    if (!flag) {
      Toast.makeText(
          this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(j)}), 1)
          .show();
      return;
    }
    if (playlist != null) {
      AudioItem audioItem = null;
      if (playlist.isValidIndex(i)) {
        audioItem = playlist.getItem(i);
      }
      if (audioItem != null) {
        if (audioItem.getType().isLiveStream()) {
          Toast.makeText(
              this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(j)}), 1)
              .show();
          return;
        }
        boolean hasPhoneService = hasPhoneService();
        // Only the ringtone type (1) needs phone service; notification and alarm sounds are
        // allowed without it.
        if (!hasPhoneService && j == 1) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", j);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the playlist manager to load the stored playlist file, sending maxAge as
   * MAX_AGE_MILLISECS. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
   * latter makes the receiver expand the playlist instead.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent(
        "com.Garvalix.CoranRadio.Radio124496.PlaylistManager.action.LOAD", null, this,
        Radio124496_PlaylistManager.class);
    intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Shows the current playlist, creating the adapter on first use, then restores the scroll
   * position that savePreferences stored. It is called after each playlist change and also
   * performs the one-time autoplay of a fresh start.
   */
  void updateList(ListView listView) {
    if (listView != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio124496));
      } else {
        PlaylistAdapter audioListAdapter = (PlaylistAdapter) getListAdapter();
        if (audioListAdapter != null) {
          audioListAdapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        // listIndex and listTop default to 0, so with nothing saved the list starts at the top.
        int listIndex = preferences.getInt("listIndex", 0);
        int listTop = preferences.getInt("listTop", 0);
        getListView().setSelectionFromTop(listIndex, listTop);
      }
      // Autoplay waits until both a playlist and the service are present; if either is missing,
      // initialLoad stays true for a later call. Item 0 starts when the service is idle, or paused
      // on a different playlist, so a paused track of this playlist is left alone.
      if ((initialLoad) && (playlist != null) && (audioService != null)) {
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isIdle() || (audioService.isPaused() && !matches)) {
          playItem(0);
        }
        initialLoad = false;
      }
    }
  }

  /**
   * Applies the mode to this activity's playlist and to the service's playlist, which may be the
   * same object. It stores the mode under PLAYLIST_MODE, which getPlaylistMode reads first. A null
   * or empty toastText, as the options menu passes, shows nothing.
   */
  private void setPlaylistMode(PlaylistMode playlistMode,
                               String toastText) {
    if (playlist != null) {
      playlist.setPlaylistMode(playlistMode);
    }
    Playlist activePlaylist = null;
    if (audioService != null) {
      activePlaylist = audioService.getPlaylist();
    }
    if (activePlaylist != null) {
      activePlaylist.setPlaylistMode(playlistMode);
    }
    SharedPreferences preferences = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0);
    if (preferences != null) {
      SharedPreferences.Editor edit = preferences.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", playlistMode.name());
        edit.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Follows the setPlaylistMode pattern for the repeat mode: the service, then the activity
   * playlist, then REPEAT_MODE in the shared AudioActivity preferences.
   */
  private void setRepeatMode(RepeatMode repeatMode,
                             String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }
    SharedPreferences preferences = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0);
    if (preferences != null) {
      SharedPreferences.Editor edit = preferences.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void showToast(String toastText) {
    if (toastText != null && toastText.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(toastText);
        toast.show();
      }
    }
  }

  /**
   * Shows pause and hides play only when playing is true and this activity's playlist is the
   * service's; otherwise play is shown. For example, playing true on a different playlist still
   * shows play.
   */
  void updatePlayPauseButtons(boolean playing) {
    boolean playlistActive = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      if (playlistActive) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (playlistActive) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
      	pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /** Whether the item with the given name has a file in the audio cache. */
  boolean isCached(String name) {
    // False when the cache service is not bound or the name is null or empty; otherwise the result
    // is whether a file exists at the cache's path for that name.
    return cacheService != null && name != null && name.length() > 0
        && new File(cacheService.getFilePath(name)).exists();
  }

  /**
   * Starts playlist item index through the service's play action. The playlist becomes current at
   * that index and is handed to the service with auto-resume off, and TRACK_INDEX tells the
   * service which track to play. The list adapter must already be set, because the item is read
   * from it. When the item or the service is missing, only the index changes.
   */
  void playItem(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.refresh();
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                 audioService.getClass());
      intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached view makes the next updatePlayerUi look it up again and rewrite the
      // title, because updatePlayerUi sets the title only when this view is null.
      trackTitleView = null;
      // If the player is not yet bound, it binds with the same play intent; otherwise the UI is
      // refreshed now.
      if (!bound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  /**
   * Hands a newly loaded playlist to the audio service, carrying over the
   * service's current track and player state when both lists match.
   */
  void applyPlaylistToService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // A service playlist that still matches the old one keeps the new list's own index.
        // Otherwise the new list must be the same playlist as the service's, or nothing is handed
        // over and the service keeps its own.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int currentIndex = servicePlaylist.getCurrentIndex();
          // If the service's stored index does not point at its current item in the new list,
          // that item is looked up there: first as an item, then by name. An index of -1, or any
          // invalid index, leaves the new list's current index as it was.
          if (currentIndex == -1
              || !AudioItem.isSameItem(newPlaylist.getItem(currentIndex),
                  audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
              }
            } else {
              currentIndex = -1;
            }
          }
          // Example: the service index is 3, the new list holds another item at 3, and the current
          // item is found at 5, so the new list's index becomes 5.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // Copied whichever branch ran.
        newPlaylist.setPlayerState(audioService.getState());
      }
      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }

  /**
   * Looks the time view up on first use and caches it; a missing view makes this a no-op.
   */
  void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = ((TextView) findViewById(R.id.time_current));
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Maps the type codes 1, 2 and 4 used by setItemAs and the context menu to display names; any
   * other code throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String s;
    switch (ringtoneType) {
      case 1:
        s = getString(R.string.ringtone);
        break;
      case 2:
        s = getString(R.string.notification_sound);
        break;
      case 4:
        s = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException(
                                           "Invalid type: " + ringtoneType);
    }

    return s;
  }

  /**
   * Records the title in statusText before touching the view, so it is saved with the instance
   * state even while the view is missing.
   */
  void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView) findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Rebuilds the playlist from the track resource arrays through the manager. A playlist with this
   * screen's name, mode and owner, and no tracks set, goes into the manager's static slot. The
   * intent carries the four array ids and the file name and asks the manager to save after
   * expanding. The spinner shown here is hidden by the PLAYLIST_EXPANDED or ERROR broadcast.
   */
  final void expandPlaylist() {
    Intent expandIntent = new Intent(
        "com.Garvalix.CoranRadio.Radio124496.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio124496_PlaylistManager.class);
    Playlist intentPlaylist = new PlaylistBuilder(this)
        .setName(PLAYLIST_ID)
        .setSource(PlaylistSource.AUTOMATIC)
        .setPlaylistMode(getPlaylistMode())
        .setRepeatMode(RepeatMode.OFF)
        .setOwner(getClass().getName())
        .build();
    if (intentPlaylist != null) {
      Radio124496_PlaylistManager.setCurrentPlaylist(intentPlaylist);
      expandIntent.putExtra(
          "com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio124496_track_files);
      expandIntent.putExtra(
          "com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio124496_track_titles);
      expandIntent.putExtra(
          "com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio124496_track_descriptions);
      expandIntent.putExtra(
          "com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio124496_track_types);
      expandIntent.putExtra(
          "com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
          PLAYLIST_FILENAME);
      expandIntent.putExtra(
          "com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true);
      startService(expandIntent);
      showRefreshProgress();
    } else {
      // If the builder yields nothing, the existing playlist is redisplayed.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateList(getListView());
    }
  }

  final PlaylistMode getPlaylistMode() {
    // The mode saved by setPlaylistMode; without one, the playlist's or the service's.
    String savedMode = getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0).getString("PLAYLIST_MODE", null);
    PlaylistMode playlistMode = (savedMode == null) ? null : PlaylistMode.valueOf(savedMode);
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.getPlaylistMode();
      } else {
        if (audioService != null) {
          playlistMode = audioService.getPlaylistMode();
        } else {
          playlistMode = PlaylistMode.SEQUENTIAL;
        }
      }
    }
    return playlistMode;
  }

  /**
   * Stores the first visible row and its pixel offset, which updateList feeds to
   * setSelectionFromTop. For example, row 12 scrolled 30 px off the top gives listIndex 12 and
   * listTop -30. The player state and current index are also stored when a playlist exists.
   */
  private void savePreferences() {
    int listIndex = getListView().getFirstVisiblePosition();
    View firstChild = getListView().getChildAt(0);
    int listTop = 0;
    if (firstChild != null) {
      listTop = firstChild.getTop();
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      SharedPreferences.Editor edit = preferences.edit();
      if (edit != null) {
        edit.putInt("listIndex", listIndex);
        edit.putInt("listTop", listTop);
        if (playlist != null) {
          edit.putString("playerState", playlist.getPlayerState().name());
          edit.putInt("currentTrack", playlist.getCurrentIndex());
        }
        edit.commit();
      }
    }
  }

  /**
   * True only when both exist and the service holds the same playlist as this activity. The
   * receivers and controls use it to tell this screen's playback apart from other playback.
   */
  final boolean isPlaylistActive() {
    boolean playlistActive = false;
    if (audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist())) {
      playlistActive = true;
    }
    return playlistActive;
  }

  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, meaning no telephony; without a
   * TelephonyManager the device is assumed to have phone service.
   */
  private boolean hasPhoneService() {
    boolean hasPhoneService = true;
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
      hasPhoneService = false;
    }
    return hasPhoneService;
  }

  /**
   * Builds the share text in this order of preference: first, the service's now-playing text,
   * unless empty or the no_track string, plus the current item's URI when it shows one; second,
   * the listening text for the playlist's current item; last, listening_to with the station name.
   * A shown URI with no usable title is shared bare, without the listening_to wording.
   */
  private Intent buildShareIntent() {
    String s = "";
    String trackTitle;
    AudioItem audioItem;
    if (audioService != null && audioService.hasCurrentTrack()) {
      trackTitle = audioService.getNowPlayingText();
      if (trackTitle != null && trackTitle.length() > 0
          && !trackTitle.equals(getString(R.string.no_track))) {
        s = getString(R.string.listening_to, new Object[]{trackTitle});
      }
      audioItem = audioService.getCurrentItem();
      if (audioItem != null && audioItem.showsUri()) {
        if (s.length() > 0) {
          s = s + " ";
        }
        s = s + audioItem.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      s = getListeningText(playlist.getCurrentItem());
    }
    trackTitle = s;
    if (trackTitle.length() == 0) {
      trackTitle = getString(R.string.listening_to, new Object[]{ThemeHelper
                                                                     .getStationName(this, theme)});
    }
    Intent shareIntent = new Intent("android.intent.action.SEND");
    shareIntent.setType("text/plain");
    shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
    return shareIntent;
  }

  /**
   * Puts an indeterminate progress view in the refresh item. Before the menu exists, it sets
   * progressPending so onCreateOptionsMenu can show the view later.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * Clears the progress view and any pending request.
   */
  final void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressPending = false;
  }

  /**
   * Refreshes the title, time text and buttons from the service, but only while this playlist is
   * the service's. The title is written only when the view is not cached yet, that is after
   * playItem or onStop dropped it. Position -1 shows 0:00, and while playing the position updater
   * is posted one second later.
   */
  final void updatePlayerUi() {
    if (audioService != null && isPlaylistActive()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          setTimeText(TimeFormat.format(currentPosition));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(positionUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Places the playlist in the manager's static slot before the SAVE request, because the intent
   * carries only the file name.
   */
  final void savePlaylistState() {
    Intent intent = new Intent(
        "com.Garvalix.CoranRadio.Radio124496.PlaylistManager.action.SAVE", null, this,
        Radio124496_PlaylistManager.class);
    intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio124496_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onActivityResult(int i, int j, Intent intent) {
    super.onActivityResult(i, j, intent);
  }

  /**
   * ActivityTracker is notified before the default handling finishes the activity.
   */
  @Override
  public void onBackPressed() {
    ActivityTracker.onBackPressed(this);
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands the playlist to the service and plays its current index, or 0 with no
        // playlist. Unlike playItem, it leaves auto-resume as it is.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.refresh();
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                         audioService.getClass());
          int currentIndex = 0;
          if (playlist != null) {
            currentIndex = playlist.getCurrentIndex();
          }
          playIntent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX",
                              currentIndex);
          playIntent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE",
                              3);
          startService(playIntent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null,
                                  this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null,
                                  this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // With this playlist active the service moves to the other track. Otherwise only the
        // activity's own index moves and the list is redrawn to show it; nothing plays.
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(),
                                  null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.moveToPrevious();
          BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
          if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(),
                                  null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.moveToNext(AdvanceReason.MANUAL);
          BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
          if (baseAdapter != null) {
            baseAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle_box) {
        // Toggles based on getPlaylistMode, so a saved preference wins over the playlist's own
        // field.
        if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(PlaylistMode.SHUFFLE,
                          getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(PlaylistMode.SEQUENTIAL,
                          getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat_box) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, starting from the playlist's mode, or
        // from OFF when there is no playlist.
        RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * The group id chooses the action, and the item id is the list position the entry was added with
   * (see onCreateContextMenu); adding listOffset turns it into a playlist index. Handled groups
   * return true. Unknown groups, and item id -1, go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    boolean contextItemSelected = false;
    int itemId = menuItem.getItemId();
    if (itemId != -1) {
      int itemIndex = listOffset + itemId;
      switch (menuItem.getGroupId()) {
        case 1:
          // Each sound choice is checked again against its enable flag; the codes 1, 2 and 4
          // select ringtone, notification and alarm.
          if (ringtoneEnabled) {
            setItemAs(itemIndex, 1);
          }
          break;
        case 2:
          if (notificationEnabled) {
        	  setItemAs(itemIndex, 2);
          }
          break;
        case 3:
          if (alarmEnabled) {
        	  setItemAs(itemIndex, 4);
          }
          break;
        case 4:
          if (shareEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(itemIndex);
              if (audioItem != null) {
                String listeningText = getListeningText(audioItem);
                // Falls back to the station name when the item has neither a title nor a name.
                if (listeningText.length() == 0) {
                  listeningText = getString(R.string.listening_to,
                                            new Object[]{ThemeHelper.getStationName(
                                                                                     this, theme)});
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT",
                                     listeningText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              AudioType audioType = audioItem.getType();
              // Both branches show the progress dialog; onPrepareDialog picks the live-stream or
              // file fetch from pendingItem.
              if (audioType.isLiveStream()) {
                pendingItem = audioItem;
                showDialog(3);
              } else {
                pendingItem = audioItem;
                showDialog(3);
              }
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            // Groups 11 and 12 download cacheable, non-live items, with autoplay true and false
            // respectively. The download goes through the bound cache service, or through a
            // DOWNLOAD intent when it is not bound.
            if (audioItem != null && audioItem.isCacheable()
                && !audioItem.getType().isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.getUri(), false, true);
              } else {
                Intent downloadIntent = new Intent(
                    "com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI",
                                        audioItem.getUri());
                downloadIntent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY",
                                        true);
                startService(downloadIntent);
              }
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null && audioItem.isCacheable()
                && !audioItem.getType().isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.getUri(), false, false);
              } else {
                Intent downloadIntent = new Intent(
                    "com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI",
                                        audioItem.getUri());
                downloadIntent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY",
                                        false);
                startService(downloadIntent);
              }
            }
          }
          break;
        case 13:
          // Cancelling needs the bound cache service; without it nothing happens.
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.getUri());
            }
          }
          break;
        case 14:
          playItem(itemIndex);
          break;
        case 15:
          playItem(itemIndex);
          break;
        case 16:
          // Pause and stop apply only to the item that is current in the playlist the service is
          // playing; other items are ignored.
          if (audioService != null && playlist != null) {
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (matches && playlist.isCurrentIndex(itemIndex)) {
              audioService.refresh();
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getPauseAction(), null,
                                      this, audioService.getClass()));
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            if (matches && playlist.isCurrentIndex(itemIndex)) {
              audioService.refresh();
              audioService.setAutoResume(false);
              startService(new Intent(audioService.getStopAction(), null,
                                      this, audioService.getClass()));
            }
          }
          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean update = false;
            boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
            // For the playing item the service position is reset too. For any item, with the cache
            // bound, its stored progress goes to 0. The list is redrawn only if something changed.
            if (matches && playlist.isCurrentIndex(itemIndex)) {
              audioService.refresh();
              audioService.setAutoResume(false);
              audioService.resetPosition();
              if (cacheService != null) {
                cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
              }
              update = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
              update = true;
            }
            if (update) {
              BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
              if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                // Deletes the cached copy by a direct call when bound, or otherwise by a DELETE
                // intent.
                cacheService.deleteItem(audioItem.getUri());
              } else {
                Intent deleteIntent = new Intent(
                    "com.Garvalix.CoranRadio.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI",
                                      audioItem.getUri());
                startService(deleteIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuItem);
      }
      contextItemSelected = true;
    } else {
      contextItemSelected = super.onContextItemSelected(menuItem);
    }
    return contextItemSelected;
  }

  /**
   * Sets up the layout, controls, theme and context menu, and restores track-info and progress
   * state from the bundle. It then gets a playlist in one of three ways: directly from the arrays,
   * by a manager load, or, when the manager is already busy, by waiting for its broadcast.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.audio_list);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // View.NO_ID means the inflated layout keeps its own id.
      viewStub.setInflatedId(View.NO_ID);
      View inflatedView = viewStub.inflate();
      if (inflatedView == null) {
        viewStub.setVisibility(View.GONE);
      } else {
        TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
        if (trackTitle != null) {
          // An invalid colour string throws IllegalArgumentException, which is ignored and leaves
          // the layout's colour.
          try {
            trackTitle.setTextColor(ColorParser.parseColor("#bebebe"));
          } catch (IllegalArgumentException exception) {
          }
        }
      }
    }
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
    if (theme == -1) {
      theme = ThemeHelper.getThemeId(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ThemeHelper.setupActionBar(actionBar, false,
                                 Radio124496.themeResolver.resolve(this, "list"));
      ThemeHelper.applyTheme(this, actionBar, theme);
    }
    ListView listView = getListView();
    registerForContextMenu(listView);
    boolean localShowingTrackInfo;
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      pendingItem = ((AudioItem) bundle.getParcelable("GettingTrackInfo"));
      // A restored pending fetch counts as showing track info for the load below.
      localShowingTrackInfo = showingTrackInfo;
      if (pendingItem != null) {
        localShowingTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      localShowingTrackInfo = false;
    }
    // Only a fresh start, not a recreation, may autoplay.
    initialLoad = bundle == null;
    if (!Radio124496_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Radio124496_track_types,
                                                 R.array.Radio124496_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // When track-info state is being restored, max age 0 is sent instead of 24 hours.
        loadPlaylist(!showingTrackInfo && !localShowingTrackInfo ? REFRESH_INTERVAL_MILLISECS : 0L);
      } else {
        // When the playlist is not expandable, it is built synchronously from the four arrays and
        // shown at once.
        playlist = new PlaylistBuilder(this)
            .setName(PLAYLIST_ID)
            .setTracks(
                this,
                R.array.Radio124496_track_files,
                R.array.Radio124496_track_titles,
                R.array.Radio124496_track_descriptions,
                R.array.Radio124496_track_types)
            .setSource(PlaylistSource.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        updateList(listView);
      }
    } else {
      // The manager is busy, so no new request is sent and the receiver will deliver its result.
      // The refresh flag is recomputed only on a fresh start; otherwise the restored value stands.
      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this,
                                                   R.array.Radio124496_track_types,
                                                   R.array.Radio124496_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio124496_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
    ActivityHelper.init(this);
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }

  /**
   * Each entry is added with its action as the group id and the list position as the item id,
   * which onContextItemSelected decodes. Nothing is added for an invalid index. An item without
   * data still gets a generic header plus the sound and share entries.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu,
                                  View view,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    int index = listOffset + adapterMenuInfo.position;
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.getTitle());
        menu.add(6, adapterMenuInfo.position, 0,
                 R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs phone service, matching the check in setItemAs.
      if (ringtoneEnabled && hasPhoneService()) {
        menu.add(1, adapterMenuInfo.position, 0,
                 R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, adapterMenuInfo.position, 0,
                 R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, adapterMenuInfo.position, 0,
                 R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, adapterMenuInfo.position, 0,
                 R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Creates each dialog once per id. The track info view is kept in trackInfoView because
   * onPrepareDialog fills it each time the dialog is shown.
   */
  @Override
  protected Dialog onCreateDialog(int i) {
    Dialog dialog;
    switch (i) {
      case DIALOG_ABOUT:
        dialog = DialogFactory.create(this);
        break;
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(
            R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogClickListener124496(this))
            .setOnCancelListener(new DialogCancelListener124496(this)).create();
        break;
      case DIALOG_TRACK_INFO_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new TaskCancelListener124496(this));
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(i);
        break;
    }
    return dialog;
  }

  /**
   * Inflates the radio menu, then the default one. The share intent is built once here, so its
   * text reflects the track playing when the menu was created. The refresh item is kept only when
   * needRefreshAction is true, and a pending spinner request is replayed onto it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater supportMenuInflater = getSupportMenuInflater();
    supportMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName(SHARE_HISTORY_FILENAME);
          shareActionProvider.setShareIntent(buildShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    supportMenuInflater.inflate(R.menu.default_options_menu, menu);
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Cancels any running info fetch with interruption, then drops the pending item, the service and
   * the background image references.
   */
  @Override
  protected void onDestroy() {
    ActivityTracker.onDestroy(this);
    super.onDestroy();
    AudioService service = audioService;
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (backgroundView != null) {
      backgroundView.setImageDrawable(null);
      backgroundView.setBackgroundDrawable(null);
      backgroundView = null;
    }
  }

  /**
   * A tap plays the tapped track; negative indices are ignored.
   */
  @Override
  protected void onListItemClick(ListView listView,
                                 View view,
                                 int position,
                                 long itemId) {
    int realPosition = listOffset + position;
    if (realPosition >= 0) {
      playItem(realPosition);
    }
    super.onListItemClick(listView, view, position, itemId);
  }

  /**
   * Items handled here return true. Those left false, including the shuffle items, are offered to
   * ThemeHelper.handleOptionsItem and then to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean itemSelected = true;
    switch (menuItem.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this,
                                  audioService.getClass()));
        }
        itemSelected = true;
        break;
      case R.id.refresh:
        savePreferences();
        expandPlaylist();
        itemSelected = true;
        break;
      case R.id.share:
        startActivity(buildShareIntent());
        itemSelected = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(PlaylistMode.SHUFFLE, null);
        itemSelected = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        itemSelected = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat items count as handled only when there is a playlist.
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          itemSelected = true;
        } else {
          itemSelected = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          itemSelected = true;
        } else {
          itemSelected = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          itemSelected = true;
        } else {
          itemSelected = false;
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null) {
          AudioService service = audioService;
          // The service keeps the index of the track it plays in the shared playlist.
          int index = playlist.getCurrentIndex();
          // An invalid index, including -1, falls through to the no-current-track toast.
          if (playlist.isValidIndex(index)) {
            getListView().setSelection(index - listOffset);
            itemSelected = true;
            break;
          }
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        itemSelected = true;
        break;
      default:
        itemSelected = false;
        break;
    }
    return itemSelected || ThemeHelper.handleOptionsItem(this, menuItem)
        || super.onOptionsItemSelected(menuItem);
  }

  /**
   * Saves scroll position and player state on every pause and marks the configuration as not
   * retained.
   */
  @Override
  protected void onPause() {
    ActivityTracker.onPause(this);
    super.onPause();
    savePreferences();
    configurationRetained = false;
  }

  /**
   * Runs before each showing. For the info dialog it fills each field and hides the heading, line
   * and text of any empty one. For the progress dialog it starts the fetch matching pendingItem's
   * kind (live stream, asset or remote), keeping the task in trackInfoTask so onDestroy can cancel
   * it.
   */
  @Override
  protected void onPrepareDialog(int dialogId,
                                 Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    if (dialogId == DIALOG_TRACK_INFO) {
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }
      TextView titleText = (TextView) trackInfoView
          .findViewById(R.id.title_text);
      if (titleText != null) {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          titleText.setText(trackInfoTitle);
        } else {
          titleText.setText(getString(R.string.track_has_no_title));
        }
      }
      View artistHeading = trackInfoView
          .findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView
          .findViewById(R.id.artist_text);
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumHeading = trackInfoView
          .findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) trackInfoView
          .findViewById(R.id.album_text);
      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) trackInfoView
          .findViewById(R.id.year_text);
      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = trackInfoView
          .findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) trackInfoView
          .findViewById(R.id.shoutcast_text);
      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      View descriptionHeading = trackInfoView
          .findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) trackInfoView
          .findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          ScrollView scrollView = (ScrollView) trackInfoView
              .findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new ScrollToEndRunnable124496(this, scrollView));
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
      AudioItem audioItem = pendingItem;
      if (audioItem != null) {
        AudioType audioType = audioItem.getType();
        if (audioType.isLiveStream()) {
          pendingItem = audioItem;
          MetadataCallback124496 metadataCallback = new MetadataCallback124496(this,
                                                                          audioItem);
          LiveInfoTask liveInfoTask = new LiveInfoTask(metadataCallback);
          trackInfoTask = liveInfoTask;
          liveInfoTask.execute(new String[]{audioItem.getUri()});
        } else {
          pendingItem = audioItem;
          TrackInfoCallback124496 callback = new TrackInfoCallback124496(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
            trackInfoTask = assetInfoTask;
            try {
              String itemName = audioItem.getUri();
              // The asset path is folder/name when the playlist has a non-empty folder, and the
              // bare name otherwise.
              String folder = playlist != null ? playlist.getFolder() : null;
              if (folder != null && !"".equals(folder)) {
                itemName = folder + "/" + itemName;
              }
              assetInfoTask.execute(new AssetFileDescriptor[]{getAssets()
                  .openFd(itemName)});
            } catch (IOException exception) {
              exception.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new TrackInfoFallback124496(this, audioItem));
              }
            }
          } else {
            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
            trackInfoTask = remoteInfoTask;
            remoteInfoTask.execute(new String[]{audioItem.getUri()});
          }
        }
      } else if (handler != null) {
        // With no item to fetch, an error toast is posted instead.
        handler.post(new TrackInfoErrorToast124496(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * For an expandable playlist, re-syncs with the manager's stored status: EXPANDED expands again,
   * SAVED reloads with the 24-hour max age, and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      ActivityTracker.onRestart();
      PlaylistStatus playlistStatus = Radio124496_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(REFRESH_INTERVAL_MILLISECS);
      }
    }
  }

  /**
   * The list state is held here and applied in onResume, then cleared.
   */
  @Override
  protected void onRestoreInstanceState(
                                        Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    listState = savedInstanceState.getParcelable("listState");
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
    configurationRetained = true;
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate and onRestoreInstanceState read back; the info dialog's scroll
   * offset is captured only while it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
   * Binds the audio service with the START action and also binds the cache service, each only once
   * until onStop. It registers the three receivers if they are not already registered, then
   * refreshes the player UI, which does nothing while audioService is null.
   */
  @Override
  protected void onStart() {
    super.onStart();
    ActivityTracker.onStart(this);
    ThemeHelper.updateActionBar(getSupportActionBar(), theme);
    playerType = PodcastPreferences.getPlayerType(this);
    if (!bound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.Garvalix.CoranRadio.audio.action.START",
                                 null, this, AudioService.class);
      intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The offline cache, unbound again in onStop.
    if (!connected) {
      connected = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
      intentFilter
          .addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
      // Receivers are created only when null, so a start without a stop in between does not
      // register twice.
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new Radio124496$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new Radio124496$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter
          .addAction("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter
          .addAction("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter
          .addAction("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter
          .addAction("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new Radio124496$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updatePlayerUi();
  }

  /**
   * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
   * expanding, cancels the cache refresh task, unbinds both services, unregisters the receivers,
   * and drops cached views so the next start looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if ((playlistExpandable)
        && (!Radio124496_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistState();
    }
    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }
    if (bound || bindRequested) {
      unbindService(playerConnection);
      bound = false;
      bindRequested = false;
    }
    if (connected) {
      unbindService(cacheConnection);
      connected = false;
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
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
    ActivityTracker.onStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
    AudioService service = audioService;
  }

}
