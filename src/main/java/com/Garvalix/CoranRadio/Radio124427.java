/*
 * Runs the radio station screen: a list of the station's tracks with play, pause and stop
 * controls, a time display, and context and options menus for playback, caching, sharing,
 * ringtones and track info. Work goes to services through intents: the playlist manager loads,
 * expands and saves the playlist, the audio service plays it, the cache service downloads and
 * deletes files, and the ringtone service sets sounds. Results come back through the three
 * receivers registered in onStart and unregistered in onStop, and through the two service
 * connections bound there. The playlist object is handed to the audio service, and
 * isPlaylistActive gates most control updates on both sides holding the same playlist.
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
import android.media.AudioManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio124427 extends SherlockListActivity implements View.OnClickListener
{
   /**
    * Shared by all instances; resolves the style that onCreate passes to setupActionBar.
    */
   private static ThemeResolver themeStyler = null;
   /**
    * When true, onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists and
    * carried across recreation in the saved state.
    */
   private boolean needRefreshAction;
   /**
    * Records a request to show refresh progress made before the menu item existed;
    * onCreateOptionsMenu shows the progress once the item is found.
    */
   private boolean progressWhenReady;
   /**
    * True when the track resources have to be expanded by the playlist manager; decides whether
    * onRestart reloads and onStop saves.
    */
   private boolean playlistIsExpandable;
   /**
    * Set when bindService is called for the audio service and cleared in onStop; it keeps onStart
    * from binding again before the first bind completes.
    */
   private boolean bindRequested;
   /**
    * playTrack binds only while this is false and otherwise refreshes the display at once; onStop
    * clears it after unbinding.
    */
   boolean serviceBound;
   /**
    * Decides whether onCreateOptionsMenu keeps the share action and gives it a share intent;
    * starts false.
    */
   private boolean showShareAction;
   /**
    * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog.
    */
   private View trackInfoView;
   /**
    * The track info strings shown by dialog 2; each one is saved and restored through the instance
    * state bundle.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Together with the next three flags, gates the ringtone, notification, alarm and share entries
    * of the context menu; only shareEnabled starts true.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   /**
    * True only when the activity starts without saved state; refreshList then auto-plays track 0
    * at most once and clears it.
    */
   boolean firstLoad;
   boolean showingTrackInfo;
   /**
    * The item whose info dialog 3 is fetching; saved as GettingTrackInfo, which makes a recreated
    * screen load its playlist with max age 0.
    */
   AudioItem pendingInfoItem;
   /**
    * One Toast reused by showToast for every short message.
    */
   private Toast toast;
   /**
    * -1 until onCreate asks ThemeHelper; also picks the station name used in share text.
    */
   int themeId;
   /**
    * Created in the constructor, so it posts to the thread that created the activity;
    * onPrepareDialog uses it for the error and no-track runnables.
    */
   private final Handler handler;
   /**
    * Bound in onStart or playTrack and unbound in onStop.
    */
   ServiceConnection playerConnection;
   ServiceConnection cacheConnection;
   /**
    * Null until the connection supplies it and again after onDestroy; callers check it before use.
    */
   AudioService audioService;
   boolean unusedFlag;
   /**
    * The bound cache service; when it is null, delete and download fall back to starting
    * AudioCacheService with an intent.
    */
   AudioCacheService cacheService;
   // Set when onStart binds cacheConnection, cleared when onStop unbinds it.
   boolean cacheBound;
   /**
    * The info fetch started by onPrepareDialog for dialog 3; cancelled in onDestroy.
    */
   TrackInfoTask infoTask;
   /**
    * The last text given to setTrackTitle, kept even when the view is missing and saved as
    * StatusText.
    */
   String statusText;
   /**
    * This screen's playlist; PlaylistManagerReceiver may replace it, and it is passed to the audio
    * service's setPlaylist.
    */
   Playlist playlist;
   AsyncLoadTask playlistLoader;
   /**
    * Found lazily; playTrack and onStop set it to null, and updateNowPlaying sets the title only
    * while it is null.
    */
   private TextView trackTitleView;
   /**
    * Found lazily by setTimeText; the receivers stop its blinking and show it again.
    */
   TextView currentTimeView;
   /**
    * onStop sets it to null; AudioServiceReceiver looks it up again on a Stopped state.
    */
   SeekBar seekBar;
   /**
    * Blinks the time display while paused; the receivers start and stop it.
    */
   ProgressTimer progressTicker;
   /**
    * Posted by updateNowPlaying to run one second later while the service plays.
    */
   Runnable positionUpdater;
   /**
    * Released in onDestroy by clearing its image and background.
    */
   private ImageView artView;
   /**
    * Found lazily; play and pause swap visibility in updatePlayButtons.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Added to list positions to form playlist indexes, and subtracted when scrolling back to one.
    */
   private int listOffset;
   /**
    * The list scroll state, carried from onSaveInstanceState or onRestoreInstanceState to onResume
    * and then cleared.
    */
   private Parcelable listState;
   /**
    * Set by onRetainNonConfigurationInstance and cleared by onPause.
    */
   private boolean configChanging;
   /**
    * Cancelled and dropped in onStop.
    */
   private Radio124427CacheStateTask loadTask;
   /**
    * The scroll offset of the info dialog, saved in onSaveInstanceState and read back in onCreate.
    */
   int trackInfoScrollY;
   /**
    * The display rotation read in onCreate; -1 before that.
    */
   private int rotation;
   /**
    * Each receiver field is non-null exactly while it is registered, from onStart until onStop.
    */
   private Radio124427$PlaylistManagerReceiver playlistManagerReceiver;
   private Radio124427$AudioServiceReceiver audioServiceReceiver;
   private Radio124427$SetRingtoneReceiver ringtoneReceiver;
   /**
    * Starts as STREAM and is re-read from PodcastPreferences in every onStart.
    */
   private PlayerType playerType;
   private boolean unusedFlag2;
   /**
    * Null whenever the menu has no refresh item; showRefreshProgress and hideRefreshProgress both
    * check it.
    */
   private MenuItem refreshMenuItem;
   
   /**
    * The connections, ticker and position runnable are built once per instance and each gets this
    * activity; themeId starts at -1 so onCreate resolves it.
    */
   public Radio124427() {
      super();
      themeId = -1;
      playerType = PlayerType.STREAM;
      toast = null;
      serviceBound = false;
      bindRequested = false;
      ringtoneEnabled = false;
      notificationEnabled = false;
      alarmEnabled = false;
      shareEnabled = true;
      showShareAction = false;
      unusedFlag2 = false;
      handler = new Handler();
      rotation = -1;
      playerConnection = new PlayerConnection(this);
      cacheConnection = new Radio124427CacheConnection(this);
      progressTicker = new ProgressTimer(new ProgressCallback(this));
      positionUpdater = new PositionRunnable(this);
   }
   
   static {
      themeStyler = new ThemeResolver();
   }
   
   /**
    * Builds the "listening to" text for one item. Title "T", album "A", year "Y" gives "T (A, Y)";
    * artist only gives "T (B)". When the item shares its URI, " <uri>" is appended. With no title,
    * the URI alone is used. With neither, the result is empty, so callers can fall back to the
    * station name.
    */
   private String describeTrack(final AudioItem audioItem) {
      String format = "";
      if (audioItem != null) {
         final String title = audioItem.getTitle();
         if (title != null && title.length() > 0) {
            format = title;
            final String album = audioItem.getAlbum();
            final String artist = audioItem.getArtist();
            final String year = audioItem.getYear();
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            if (album != null && album.length() > 0) {
               hasAlbum = true;
            }
            if (artist != null && artist.length() > 0) {
               hasArtist = true;
            }
            if (year != null && year.length() > 0) {
               hasYear = true;
            }
            if (hasAlbum || hasArtist || hasYear) {
               format = format + " (";
               // Album comes first, then artist, then year: title "T", album "A", artist "B" gives
               // "T (A, B)".
               if (hasAlbum) {
                  format += album;
                  if (hasArtist) {
                     format = format + ", " + artist;
                  }
                  if (hasYear) {
                     format = format + ", " + year;
                  }
               }
               else if (hasArtist) {
                  format += artist;
                  if (hasYear) {
                     format = format + ", " + year;
                  }
               }
               else if (hasYear) {
                  format += year;
               }
               format += ")";
            }
            if (audioItem.showsUri()) {
               if (format.length() > 0) {
                  format += " ";
               }
               format += audioItem.getUri();
            }
         }
         else {
            // Without a title, showsUri is not consulted and the URI alone is used when non-empty.
            final String uri = audioItem.getUri();
            if (uri != null && uri.length() > 0) {
               format = audioItem.getUri();
            }
         }
      }
      // A non-empty result passes through the listening_to resource, so callers never get back the
      // raw item fields alone.
      return format.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[] { format });
   }
   
   /**
    * Starts SetRingtoneService for the track at position after a series of checks: external
    * storage mounted, a playlist, an item at that index, not a live stream, and for type 1 a
    * device with a phone. Each failed check shows a long toast instead. The result arrives later
    * through SetRingtoneReceiver. getTypeLabel throws for types other than 1, 2 and 4, so callers
    * pass only those.
    */
   private void setTrackAs(final int position, final int ringtoneType) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item = null;
            // An index outside the playlist leaves item null and leads to the could-not-get-item
            // toast.
            if (this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            }
            if (item != null) {
               if (item.getType().isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
               }
               else if (this.isPhoneSupported() || ringtoneType != 1) {
                  final Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                  intent.putExtra("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               }
               else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
      }
   }
   
   /**
    * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis;
    * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
    * onCreate passes 0 when track info has to be restored and 86,400,000 ms, which is 24 hours,
    * otherwise.
    */
   private void loadPlaylist(final long maxAgeMillis) {
      final Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.action.LOAD", null, this, Radio124427_PlaylistManager.class);
      intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124427_playlist.json");
      intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Shows this.playlist in the list, creating the adapter the first time and swapping its
    * playlist afterwards, then restores the scroll position stored by saveListPosition. On a fresh
    * start with the service connected it also plays track 0 when the service is idle, or when it
    * is active on a different playlist. A null listView does nothing.
    */
   void refreshList(final ListView listView) {
      if (listView != null) {
         if (this.getListAdapter() == null) {
            this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio124427));
         }
         else {
            final PlaylistAdapter listAdapter = (PlaylistAdapter)this.getListAdapter();
            if (listAdapter != null) {
               listAdapter.setPlaylist(this.playlist);
            }
         }
         // Mode 0 is MODE_PRIVATE; listIndex and listTop default to 0, so the first run starts at
         // the top.
         final SharedPreferences preferences = this.getPreferences(0);
         if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            final int listTop = preferences.getInt("listTop", 0);
            this.getListView().setSelectionFromTop(listIndex, listTop);
         }
         // firstLoad is cleared only once both the playlist and the service are present, so a
         // refresh before the service connects can still auto-play later.
         if (this.firstLoad && this.playlist != null && this.audioService != null) {
            final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isIdle() || (this.audioService.isActive() && !samePlaylist)) {
               this.playTrack(0);
            }
            this.firstLoad = false;
         }
      }
   }
   
   // Hands the given playlist to the audio service, keeping the service's current track selected in it.
   void syncServicePlaylist(final Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         final Playlist current = this.audioService.getPlaylist();
         if (current != null) {
            Playlist.checkState();
            // When the service already holds a playlist that matches this screen's, the index
            // repair is skipped; a service playlist with other content returns before the service
            // is touched.
            if (!current.matches(this.playlist)) {
               if (!current.isSamePlaylist(newPlaylist)) {
                  return;
               }
               int index = current.getCurrentIndex();
               // The service's stored index is trusted only when it points, in newPlaylist, at the
               // item the service reports as current. Otherwise the item is looked up again, first as an
               // item and then by URI.
               if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  final AudioItem item = this.audioService.getCurrentItem();
                  if (item != null) {
                     // For example, the service was at index 5, but newPlaylist has one item
                     // inserted before it, so index 5 holds another item; indexOf then finds the
                     // playing item at 6, and indexOfUri is tried only if that fails.
                     index = newPlaylist.indexOf(item);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(item.getUri());
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // If both lookups give -1, newPlaylist keeps its own current index.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // newPlaylist receives the service's player state before it replaces the service's
            // playlist.
            newPlaylist.setPlayerState(this.audioService.getState());
         }
         // Also reached when the service held no playlist, so a service without a playlist always
         // receives newPlaylist.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.refresh();
      }
   }
   
   // Whether a cached copy of the given track exists on disk.
   boolean isCached(final String uri) {
      // False while the cache service is unbound or the URI is null or empty; the cache service
      // decides the file path.
      return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
   }
   
   /**
    * Applies the order to this screen's playlist and to the service's playlist, which may be a
    * separate object, and stores the order name as PLAYLIST_MODE, the value getPlaylistOrder reads
    * first. commit writes it synchronously. A null or empty message shows no toast.
    */
   private void setPlaylistOrder(final PlaylistMode playlistMode, final String message) {
      if (this.playlist != null) {
         this.playlist.setPlaylistMode(playlistMode);
      }
      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.setPlaylistMode(playlistMode);
      }
      final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0);
      if (sharedPreferences != null) {
         final SharedPreferences.Editor edit = sharedPreferences.edit();
         if (edit != null) {
            edit.putString("PLAYLIST_MODE", playlistMode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }
   
   /**
    * Applies repeat to the service and to this playlist and stores REPEAT_MODE; a later load or
    * expansion sets the playlist back to RepeatMode.OFF.
    */
   private void setRepeatMode(final RepeatMode repeatMode, final String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }
      if (this.playlist != null) {
         this.playlist.setRepeatMode(repeatMode);
      }
      final SharedPreferences sharedPreferences = this.getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0);
      if (sharedPreferences != null) {
         final SharedPreferences.Editor edit = sharedPreferences.edit();
         if (edit != null) {
            edit.putString("REPEAT_MODE", repeatMode.name());
            edit.commit();
         }
      }
      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }
   
   /**
    * Empty or null text shows nothing; otherwise the one Toast object is reused, its text replaced
    * and shown again.
    */
   private void showToast(final String text) {
      if (text != null && text.length() > 0) {
         if (this.toast == null) {
            // Duration 0 is Toast.LENGTH_SHORT.
            this.toast = Toast.makeText(this, "", 0);
         }
         if (this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }
   }
   
   /**
    * Pause is shown in place of play only when playing is true and this screen's playlist has the
    * same content as the service's.
    */
   void updatePlayButtons(final boolean playing) {
      final boolean showPause = playing && this.isPlaylistActive();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         }
         else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * Makes position current in this playlist, hands the playlist to the service and starts the
    * service's play action with that index, with auto-resume off. Without a connected service only
    * the playlist index changes. The list adapter must already be set and position must be valid
    * for it, because its item is read before the service check.
    */
   void playTrack(final int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }
      if ((AudioItem)this.getListAdapter().getItem(position) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.refresh();
         this.audioService.setAutoResume(false);
         final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", position);
         this.startService(intent);
         // Dropping the cached view makes the next updateNowPlaying set the title again from the
         // service.
         this.trackTitleView = null;
         // bindRequested marks a bind as in flight, so onStart does not bind a second time before
         // the connection reports back.
         if (!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            this.updateNowPlaying();
         }
      }
   }
   
   /**
    * Stores the text even when the view cannot be found, so onSaveInstanceState still saves it.
    */
   void setTrackTitle(final String statusText) {
      this.statusText = statusText;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }
      if (this.trackTitleView != null) {
         this.trackTitleView.setText(statusText);
      }
   }
   
   /**
    * Maps the type passed to setTrackAs to its label: 1 ringtone, 2 notification sound, 4 alarm
    * sound; any other value throws IllegalArgumentException.
    */
   private String getTypeLabel(final int type) {
      String label = null;
      switch (type) {
         case 1: {
            label = this.getString(R.string.ringtone);
            break;
         }
         case 2: {
            label = this.getString(R.string.notification_sound);
            break;
         }
         case 4: {
            label = this.getString(R.string.alarm_sound);
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
      return label;
   }
   
   /**
    * Rebuilds the playlist from the track resource arrays through the playlist manager. A playlist
    * with the station's name, automatic source, saved order and repeat off, but no tracks set,
    * goes into the manager's static current playlist first. The EXPAND intent then names the four
    * resource arrays and the JSON file to save after expanding. Refresh progress shows until
    * PlaylistManagerReceiver hides it on PLAYLIST_EXPANDED or ERROR_EXPANDING. If the builder
    * gives null, a toast shows and the current list is redrawn.
    */
   final void expandPlaylist() {
      final Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio124427_PlaylistManager.class);
      final Playlist newPlaylist = new PlaylistBuilder(this).setName("Radio124427/radio_playlist_504414_378700_124427").setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaylistOrder()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
      if (newPlaylist != null) {
         Radio124427_PlaylistManager.setCurrentPlaylist(newPlaylist);
         intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124427_track_files);
         intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124427_track_titles);
         intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124427_track_descriptions);
         intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124427_track_types);
         intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124427_playlist.json");
         intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         this.startService(intent);
         this.showRefreshProgress();
      }
      else {
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         this.refreshList(this.getListView());
      }
   }
   
   final PlaylistMode getPlaylistOrder() {
      // The order saved by setPlaylistOrder; without one, the playlist's or the service's.
      final String savedMode = this.getSharedPreferences("com.Garvalix.CoranRadio.AudioActivity", 0).getString("PLAYLIST_MODE", null);
      // valueOf throws if the stored name is not a PlaylistMode constant.
      PlaylistMode playlistMode = (savedMode == null) ? null : PlaylistMode.valueOf(savedMode);
      if (playlistMode == null) {
         if (this.playlist != null) {
            playlistMode = this.playlist.getPlaylistMode();
         }
         else if (this.audioService != null) {
            playlistMode = this.audioService.getPlaylistMode();
         }
         else {
            // SEQUENTIAL is used when there is no saved order, no playlist and no service.
            playlistMode = PlaylistMode.SEQUENTIAL;
         }
      }
      return playlistMode;
   }
   
   /**
    * Stores the first visible row and its pixel offset for refreshList's setSelectionFromTop; for
    * example, row 12 scrolled 30 px up stores listIndex 12 and listTop -30. It also records the
    * playlist's player state and current index.
    */
   private void saveListPosition() {
      final int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
      final View child = this.getListView().getChildAt(0);
      int top;
      // An empty list has no child view, so the offset is 0.
      if (child == null) {
         top = 0;
      }
      else {
         top = child.getTop();
      }
      final SharedPreferences preferences = this.getPreferences(0);
      if (preferences != null) {
         final SharedPreferences.Editor edit = preferences.edit();
         if (edit != null) {
            edit.putInt("listIndex", firstVisiblePosition);
            edit.putInt("listTop", top);
            if (this.playlist != null) {
               edit.putString("playerState", this.playlist.getPlayerState().name());
               edit.putInt("currentTrack", this.playlist.getCurrentIndex());
            }
            edit.commit();
         }
      }
   }
   
   /**
    * True only with a connected service and a playlist that isSamePlaylist accepts against the
    * service's; while it is false, the receivers ignore playback broadcasts and the buttons show
    * play.
    */
   final boolean isPlaylistActive() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }
   
   void setTimeText(final String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }
      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }
   
   /**
    * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so a device without a phone returns false;
    * a missing TelephonyManager counts as supported.
    */
   private boolean isPhoneSupported() {
      final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }
   
   /**
    * Builds a plain-text SEND intent. With a current service track it uses the service's
    * now-playing text, unless that is the no-track string, plus the URI when the item shows it.
    * Otherwise it describes the playlist's current item with describeTrack. If both give nothing,
    * it falls back to listening to the station name.
    */
   private Intent createShareIntent() {
      String text = "";
      if (this.audioService != null && this.audioService.hasCurrentTrack()) {
         final String nowPlaying = this.audioService.getNowPlayingText();
         if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, new Object[] { nowPlaying });
         }
         final AudioItem item = this.audioService.getCurrentItem();
         if (item != null && item.showsUri()) {
            if (text.length() > 0) {
               text += " ";
            }
            text += item.getUri();
         }
      }
      else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
         text = this.describeTrack(this.playlist.getCurrentItem());
      }
      if (text.length() == 0) {
         text = this.getString(R.string.listening_to, new Object[] { ThemeHelper.getStationName(this, this.themeId) });
      }
      final Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", text);
      return intent;
   }
   
   /**
    * If the menu is not built yet, the request is kept in progressWhenReady and replayed by
    * onCreateOptionsMenu.
    */
   private void showRefreshProgress() {
      if (this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         this.progressWhenReady = false;
      }
      else {
         this.progressWhenReady = true;
      }
   }
   
   /**
    * Clears the pending flag as well, so a menu built later does not show progress.
    */
   final void hideRefreshProgress() {
      if (this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(null);
      }
      this.progressWhenReady = false;
   }
   
   /**
    * Refreshes title, time and buttons from the service, but only when this playlist is active.
    * The title is set only while trackTitleView is null, as after playTrack or onStop; later title
    * changes come through the receivers. While the service plays, positionUpdater is posted for
    * one second later.
    */
   final void updateNowPlaying() {
      if (this.audioService != null) {
         if (this.isPlaylistActive()) {
            if (this.audioService.hasCurrentTrack()) {
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }
               final int position = this.audioService.getPosition();
               // -1 means the service has no position, which shows as 0:00.
               if (position != -1) {
                  this.setTimeText(TimeFormat.format(position));
               }
               else {
                  this.setTimeText("0:00");
               }
               if (this.audioService.isPlaying() && this.currentTimeView != null) {
                  this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
               }
            }
            else {
               this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
         }
      }
   }
   
   /**
    * The intent carries only the file name, so this.playlist is placed in the manager's static
    * current playlist before SAVE starts.
    */
   final void savePlaylist() {
      final Intent intent = new Intent("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.action.SAVE", null, this, Radio124427_PlaylistManager.class);
      intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", "Radio124427_playlist.json");
      Radio124427_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }
   
   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
   }
   
   @Override
   public void onBackPressed() {
      ActivityTracker.onBackPressed(this);
      super.onBackPressed();
   }
   
   /**
    * Dispatches the control buttons by view id. Play, pause and stop go to the audio service as
    * intents. Prev and next go to the service when the playlist is active, and otherwise only move
    * the playlist's current index and redraw the rows. The shuffle box toggles between SEQUENTIAL
    * and SHUFFLE, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(final View view) {
      if (view != null) {
         final int id = view.getId();
         Label_0313: {
            if (id != R.id.play) {
               if (id != R.id.pause) {
                  if (id != R.id.stop) {
                     if (id != R.id.prev) {
                        if (id != R.id.next) {
                           if (id != R.id.indicator_shuffle_box) {
                              if (id == R.id.indicator_repeat_box) {
                                 // With no playlist the cycle starts from OFF, so the first tap
                                 // asks for ONE_TRACK.
                                 final RepeatMode repeatMode = (this.playlist != null) ? this.playlist.getRepeatMode() : RepeatMode.OFF;
                                 switch (repeatMode) {
                                    case OFF: {
                                       this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                       break;
                                    }
                                    case ONE_TRACK: {
                                       this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                       break;
                                    }
                                    case ALL_TRACKS: {
                                       this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                       break;
                                    }
                                    default: {
                                       break;
                                    }
                                 }
                              }
                              break Label_0313;
                           }
                           // The saved order decides the toggle, so SEQUENTIAL becomes SHUFFLE and
                           // any other order becomes SEQUENTIAL.
                           if (this.getPlaylistOrder() == PlaylistMode.SEQUENTIAL) {
                              this.setPlaylistOrder(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                              break Label_0313;
                           }
                           this.setPlaylistOrder(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                        else if (this.isPlaylistActive()) {
                           this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        }
                        else if (this.playlist != null) {
                           this.playlist.moveToNext(AdvanceReason.MANUAL);
                           final BaseAdapter baseAdapter = (BaseAdapter)this.getListAdapter();
                           if (baseAdapter != null) {
                              baseAdapter.notifyDataSetChanged();
                           }
                        }
                        else {
                           Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                     }
                     else if (this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                     }
                     else if (this.playlist != null) {
                        this.playlist.moveToPrevious();
                        final BaseAdapter baseAdapter2 = (BaseAdapter)this.getListAdapter();
                        if (baseAdapter2 != null) {
                           baseAdapter2.notifyDataSetChanged();
                        }
                     }
                     else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }
                  }
                  else if (this.audioService != null) {
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  }
               }
               else if (this.audioService != null) {
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
            }
            else if (this.audioService != null) {
               // Play hands the current playlist to the service first, then plays its current
               // index, or index 0 with no playlist.
               this.audioService.setPlaylist(this.playlist);
               this.audioService.refresh();
               final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex;
               if (this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               }
               else {
                  trackIndex = 0;
               }
               intent.putExtra("com.Garvalix.CoranRadio.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
               this.startService(intent);
            }
         }
      }
   }
   
   /**
    * Handles context menu items by group id. The item id carries the list row, so position is
    * listOffset plus that row; row 3 with offset 0 gives index 3. Groups 1 to 3 call setTrackAs
    * with types 1, 2 and 4 when enabled, 4 shares, 6 opens track info, and the others play, pause,
    * stop, reset progress, delete, cancel or download items. Any matched group returns true even
    * when a flag or null check made it do nothing; unknown groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
      int handled = 0;
      final int itemId = menuItem.getItemId();
      // An item id of -1 skips every case and goes to the superclass.
      if (itemId != -1) {
         final int position = this.listOffset + itemId;
         switch (menuItem.getGroupId()) {
            case 1: {
               if (this.ringtoneEnabled) {
                  this.setTrackAs(position, 1);
               }
               handled = 1;
               break;
            }
            case 2: {
               if (this.notificationEnabled) {
                  this.setTrackAs(position, 2);
               }
               handled = 1;
               break;
            }
            case 3: {
               if (this.alarmEnabled) {
                  this.setTrackAs(position, 4);
               }
               handled = 1;
               break;
            }
            case 4: {
               if (this.shareEnabled) {
                  Intent intent = null;
                  if (this.playlist != null) {
                     final AudioItem item = this.playlist.getItem(position);
                     if (item != null) {
                        String shareText = this.describeTrack(item);
                        // An item with no title and no URI gives empty text, so the station name
                        // is shared instead.
                        if (shareText.length() == 0) {
                           shareText = this.getString(R.string.listening_to, new Object[] { ThemeHelper.getStationName(this, this.themeId) });
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                     }
                     else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     this.startActivity(intent);
                  }
               }
               handled = 1;
               break;
            }
            // Resets the stored progress of the item to 0; when the item is the service's current
            // track in the same playlist, the service's position is reset too.
            case 18: {
               handled = 1;
               if (this.audioService != null && this.playlist != null) {
                  boolean changed;
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                     this.audioService.refresh();
                     this.audioService.setAutoResume(false);
                     this.audioService.resetPosition();
                     if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                     }
                     changed = true;
                  }
                  else if (this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                     changed = true;
                  }
                  else {
                     changed = false;
                  }
                  if (changed) {
                     final BaseAdapter baseAdapter = (BaseAdapter)this.getListAdapter();
                     if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }
            case 15: {
               this.playTrack(position);
               handled = 1;
               break;
            }
            case 14: {
               this.playTrack(position);
               handled = 1;
               break;
            }
            // Pause is sent only when the item is the service's current track in the same
            // playlist.
            case 16: {
               handled = 1;
               boolean selected2 = false;
               if (this.audioService != null && this.playlist != null) {
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                     selected2 = this.playlist.isCurrentIndex(position);
                  }
                  if (selected2) {
                     this.audioService.refresh();
                     this.audioService.setAutoResume(false);
                     this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                     break;
                  }
                  break;
               }
               break;
            }
            // Stop is sent only when the item is the service's current track in the same playlist.
            case 17: {
               handled = 1;
               boolean selected3 = false;
               if (this.audioService != null && this.playlist != null) {
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                     selected3 = this.playlist.isCurrentIndex(position);
                  }
                  if (selected3) {
                     this.audioService.refresh();
                     this.audioService.setAutoResume(false);
                     this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                     break;
                  }
                  break;
               }
               break;
            }
            case 19: {
               handled = 1;
               if (this.playlist != null) {
                  final AudioItem item = this.playlist.getItem(position);
                  if (item != null) {
                     // With the cache service bound the item is deleted directly; otherwise a
                     // DELETE intent starts the service with the URI.
                     if (this.cacheService != null) {
                        this.cacheService.deleteItem(item.getUri());
                        break;
                     }
                     final Intent deleteIntent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", item.getUri());
                     this.startService(deleteIntent);
                     break;
                  }
                  break;
               }
               break;
            }
            case 13: {
               handled = 1;
               if (this.playlist != null && this.cacheService != null) {
                  final AudioItem item = this.playlist.getItem(position);
                  if (item != null) {
                     this.cacheService.cancelDownload(item.getUri());
                     break;
                  }
                  break;
               }
               break;
            }
            // Live streams and items that are not cacheable are skipped; the third download
            // argument and the AUTOPLAY extra are true here and false in group 12.
            case 11: {
               handled = 1;
               if (this.playlist != null) {
                  final AudioItem item = this.playlist.getItem(position);
                  if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(item.getUri(), false, true);
                        break;
                     }
                     final Intent downloadIntent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", item.getUri());
                     downloadIntent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", true);
                     this.startService(downloadIntent);
                     break;
                  }
                  break;
               }
               break;
            }
            case 12: {
               handled = 1;
               if (this.playlist != null) {
                  final AudioItem item = this.playlist.getItem(position);
                  if (item != null && item.isCacheable() && !item.getType().isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(item.getUri(), false, false);
                        break;
                     }
                     final Intent downloadIntent = new Intent("com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.Garvalix.CoranRadio.extra.FROM_URI", item.getUri());
                     downloadIntent.putExtra("com.Garvalix.CoranRadio.extra.AUTOPLAY", false);
                     this.startService(downloadIntent);
                     break;
                  }
                  break;
               }
               break;
            }
            // The item is kept in pendingInfoItem for onPrepareDialog, which starts the info task
            // for dialog 3.
            case 6: {
               handled = 1;
               if (this.playlist != null) {
                  final AudioItem item = this.playlist.getItem(position);
                  if (item != null) {
                     if (item.getType().isLiveStream()) {
                        this.pendingInfoItem = item;
                        this.showDialog(3);
                        break;
                     }
                     this.pendingInfoItem = item;
                     this.showDialog(3);
                     break;
                  }
                  break;
               }
               break;
            }
            default: {
               handled = 0;
               break;
            }
         }
      }
      boolean onContextItemSelected;
      if (handled == 0) {
         onContextItemSelected = super.onContextItemSelected(menuItem);
      }
      else {
         onContextItemSelected = true;
      }
      return onContextItemSelected;
   }
   
   /**
    * Inflates the list and controls, wires the buttons, applies the theme and restores track info
    * and menu state from the bundle. The playlist then comes one of three ways: a load through the
    * playlist manager when the tracks are expandable, a direct build from the resource arrays
    * otherwise, or, while the manager is already loading or expanding, no request at all, with
    * PlaylistManagerReceiver installing the result.
    */
   @Override
   public void onCreate(final Bundle bundle) {
      // True when a track info request was saved; it makes the playlist load with max age 0.
      boolean pendingInfoItem = false;
      super.onCreate(bundle);
      this.setContentView(R.layout.audio_list);
      final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
      // Without the music_controls stub nothing is inflated, and the button lookups below may
      // return null, which the null checks cover.
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.radio_controls);
         // View.NO_ID means the inflated controls keep the ids from their own layout.
         viewStub.setInflatedId(View.NO_ID);
         final View inflate = viewStub.inflate();
         if (inflate != null) {
            final TextView textView = (TextView)inflate.findViewById(R.id.track_title);
            if (textView != null) {
               try {
                  // A colour string that ColorParser rejects is ignored and the default text
                  // colour stays.
                  textView.setTextColor(ColorParser.parseColor("#bebebe"));
               }
               catch (IllegalArgumentException ex) {}
            }
         }
         else {
            // An inflate that yields null hides the stub.
            viewStub.setVisibility(View.GONE);
         }
      }
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }
      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }
      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }
      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }
      if (this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }
      if (this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }
      if (this.themeId == -1) {
         this.themeId = ThemeHelper.getThemeId(this);
      }
      final ActionBar supportActionBar = this.getSupportActionBar();
      if (supportActionBar != null) {
         ThemeHelper.setupActionBar(supportActionBar, false, Radio124427.themeStyler.resolve(this, "list"));
         ThemeHelper.applyTheme(this, supportActionBar, this.themeId);
      }
      final ListView listView = this.getListView();
      // A long press on a row opens the menu built by onCreateContextMenu.
      this.registerForContextMenu(listView);
      // The keys read here are the ones onSaveInstanceState writes.
      if (bundle != null) {
         this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
         this.pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
         if (this.pendingInfoItem != null) {
            pendingInfoItem = true;
         }
         this.trackInfoTitle = bundle.getString("TrackInfoTitle");
         this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
         this.trackInfoArtist = bundle.getString("TrackInfoArtist");
         this.trackInfoYear = bundle.getString("TrackInfoYear");
         this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
         this.trackInfoDescription = bundle.getString("TrackInfoDescription");
         this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
         this.statusText = bundle.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }
         this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
         this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
      }
      this.firstLoad = (bundle == null);
      if (!Radio124427_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio124427_track_types, R.array.Radio124427_track_files);
         if (this.playlistIsExpandable) {
            this.needRefreshAction = true;
            // Max age 0 while track info is showing or pending, otherwise 86,400,000 ms, which is
            // 24 hours.
            this.loadPlaylist(this.showingTrackInfo || pendingInfoItem ? 0L : 86400000L);
         }
         else {
            // Tracks that need no expansion are built straight from the four resource arrays and
            // shown at once.
            this.playlist = new PlaylistBuilder(this).setName("Radio124427/radio_playlist_504414_378700_124427").setTracks(this, R.array.Radio124427_track_files, R.array.Radio124427_track_titles, R.array.Radio124427_track_descriptions, R.array.Radio124427_track_types).setSource(PlaylistSource.AUTOMATIC).setPlaylistMode(this.getPlaylistOrder()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
            this.refreshList(listView);
         }
      }
      else {
         // A recreated screen keeps the flags restored from the bundle; only a fresh one computes
         // them.
         if (bundle == null) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio124427_track_types, R.array.Radio124427_track_files);
            this.needRefreshAction = this.playlistIsExpandable;
         }
         // An expansion already running shows the refresh progress, or queues it until the menu
         // exists.
         if (Radio124427_PlaylistManager.isExpanding(this)) {
            this.showRefreshProgress();
         }
      }
      // The volume keys change media volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      ActivityTracker.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
      ActivityHelper.init(this);
      // The rotation is read once here from the default display.
      final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if (defaultDisplay != null) {
         this.rotation = defaultDisplay.getRotation();
      }
   }
   
   /**
    * Builds the per-track menu. The header is the track's title, item ids are the list row, to
    * which onContextItemSelected adds listOffset, and the groups match its cases. Nothing is added
    * for an index the playlist rejects.
    */
   @Override
   public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
      super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
      final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
      final int position = adapterContextMenuInfo.position + this.listOffset;
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         final AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            contextMenu.setHeaderTitle(item.getTitle());
            contextMenu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs a device with a phone, the same check setTrackAs makes.
         if (this.ringtoneEnabled && this.isPhoneSupported()) {
            contextMenu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
         }
         if (this.notificationEnabled) {
            contextMenu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (this.alarmEnabled) {
            contextMenu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (this.shareEnabled) {
            contextMenu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   /**
    * Dialog 0 comes from DialogFactory, 2 shows the track info layout with OK and cancel
    * listeners, and 3 is an indeterminate progress dialog while info is fetched; other ids go to
    * the superclass. The content of 2 and the fetch for 3 happen in onPrepareDialog, which runs
    * each time a dialog is shown.
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      Dialog dialog = null;
      switch (id) {
         case 0: {
            dialog = DialogFactory.create(this);
            break;
         }
         case 2: {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new Radio124427InfoOkListener(this)).setOnCancelListener(new Radio124427InfoCancelListener(this)).create();
            break;
         }
         case 3: {
            final ProgressDialog dialog2 = new ProgressDialog(this);
            dialog = dialog2;
            dialog2.setMessage(this.getString(R.string.getting_track_info));
            dialog2.setIndeterminate(true);
            dialog2.setOnCancelListener(new Radio124427CancelListener(this));
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }
   
   /**
    * Inflates the radio menu and then the default menu into the same Menu. The share item is
    * removed unless showShareAction is set, in which case its provider gets a new share intent.
    * The refresh item is kept only when needRefreshAction is set, and a progress request made
    * before the menu existed is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(final Menu menu) {
      final MenuInflater menuInflater = this.getSupportMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      if (this.showShareAction) {
         final MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            final ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
            if (shareActionProvider != null) {
               // ShareActionProvider keeps its share history under this file name.
               shareActionProvider.setShareHistoryFileName("share_history.xml");
               shareActionProvider.setShareIntent(this.createShareIntent());
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      menuInflater.inflate(R.menu.default_options_menu, menu);
      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.progressWhenReady) {
            // showRefreshProgress clears progressWhenReady once the action view is set.
            this.showRefreshProgress();
         }
      }
      else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menu);
   }
   
   /**
    * Cancels any running info task and drops the references to the pending item, the service and
    * the art view's drawables.
    */
   @Override
   protected void onDestroy() {
      ActivityTracker.onDestroy(this);
      super.onDestroy();
      final AudioService audioService = this.audioService;
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }
      this.pendingInfoItem = null;
      this.audioService = null;
      if (this.artView != null) {
         this.artView.setImageDrawable(null);
         this.artView.setBackgroundDrawable(null);
         this.artView = null;
      }
   }
   
   /**
    * A tap plays the tapped row's track; a negative index, row plus listOffset, is ignored.
    */
   @Override
   protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
      final int index = this.listOffset + position;
      if (index >= 0) {
         this.playTrack(index);
      }
      super.onListItemClick(listView, view, position, id);
   }
   
   /**
    * Handles the stop, refresh, share, order, repeat and go-to-current items. If any of the three
    * flags is set, it returns true at once; otherwise ThemeHelper is asked, and then the
    * superclass.
    */
   @Override
   public boolean onOptionsItemSelected(final MenuItem menuItem) {
      boolean handled = false;
      boolean handledRepeatOff = false;
      boolean handledOther = false;
      switch (menuItem.getItemId()) {
         case R.id.stop: {
            handled = true;
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               break;
            }
            break;
         }
         case R.id.refresh: {
            handled = true;
            // The scroll position is saved first so refreshList can restore it after the
            // expansion.
            this.saveListPosition();
            this.expandPlaylist();
            break;
         }
         case R.id.share: {
            handled = true;
            this.startActivity(this.createShareIntent());
            break;
         }
         case R.id.shuffle_mode_on: {
            this.setPlaylistOrder(PlaylistMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off: {
            this.setPlaylistOrder(PlaylistMode.SEQUENTIAL, null);
            break;
         }
         case R.id.repeat_mode_off: {
            // The repeat items do nothing without a playlist and then reach ThemeHelper and the
            // superclass.
            if (this.playlist != null) {
               handledRepeatOff = true;
               this.setRepeatMode(RepeatMode.OFF, null);
               break;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (this.playlist != null) {
               handled = true;
               this.setRepeatMode(RepeatMode.ONE_TRACK, null);
               break;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (this.playlist != null) {
               handledOther = true;
               this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
               break;
            }
            break;
         }
         case R.id.goto_current_track: {
            handledOther = true;
            if (this.playlist != null) {
               final AudioService audioService = this.audioService;
               // The service keeps the index of the track it plays in the shared playlist.
               final int index = this.playlist.getCurrentIndex();
               // The row is the current index minus listOffset; for example, index 7 with offset 0
               // selects row 7. With no playlist or no valid index a no-current-track toast shows
               // instead.
               if (this.playlist.isValidIndex(index)) {
                  this.getListView().setSelection(index - this.listOffset);
                  break;
               }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         }
         default: {
            break;
         }
      }
      boolean result;
      if (handled || handledRepeatOff || handledOther) {
         result = true;
      }
      else {
         result = false;
      }
      if (result || ThemeHelper.handleOptionsItem(this, menuItem)) {
         return true;
      }
      return super.onOptionsItemSelected(menuItem);
   }
   
   /**
    * Saves the list position and track state each time the screen leaves the foreground, and
    * clears configChanging.
    */
   @Override
   protected void onPause() {
      ActivityTracker.onPause(this);
      super.onPause();
      this.saveListPosition();
      this.configChanging = false;
   }
   
   /**
    * For dialog 2, fills the track info view from the trackInfo fields. The title falls back to a
    * no-title string, and artist, album, year, shoutcast and description each show heading, line
    * and text only when non-empty, otherwise all three are hidden. For dialog 3, starts a task for
    * pendingInfoItem: a live-stream task, an asset task on the file opened from assets, or a
    * remote task, each given a callback holding the item.
    */
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         // Runs only while showingTrackInfo is set and onCreateDialog has inflated the view.
         if (this.showingTrackInfo && this.trackInfoView != null) {
            final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               }
               else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posting defers the scroll until the view's message queue runs it, after the
                     // current layout pass; the runnable gets the activity, which holds
                     // trackInfoScrollY.
                     scrollView.post(new Radio124427ScrollRunnable(this, scrollView));
                  }
               }
            }
            else {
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
         }
      }
      else if (id == 3) {
         final AudioItem pendingInfoItem = this.pendingInfoItem;
         if (pendingInfoItem != null) {
            // Live streams are queried by URI with a ResultCallback; other items use a
            // PrepareCallback.
            if (pendingInfoItem.getType().isLiveStream()) {
               this.pendingInfoItem = pendingInfoItem;
               final ResultCallback resultCallback = new ResultCallback(this, pendingInfoItem);
               final LiveInfoTask streamInfoTask = new LiveInfoTask(resultCallback);
               this.infoTask = streamInfoTask;
               streamInfoTask.execute(new String[] { pendingInfoItem.getUri() });
            }
            else {
               this.pendingInfoItem = pendingInfoItem;
               final PrepareCallback prepareCallback = new PrepareCallback(this, pendingInfoItem);
               // Assets are opened here as file descriptors; remote items are passed by URI.
               if (pendingInfoItem.isAsset()) {
                  final AssetInfoTask infoTask = new AssetInfoTask(prepareCallback);
                  this.infoTask = infoTask;
                  try {
                     String string = pendingInfoItem.getUri();
                     final String folder = (this.playlist != null) ? this.playlist.getFolder() : null;
                     // An asset path is prefixed with the playlist folder when one is set: folder
                     // "a" and URI "b.mp3" give "a/b.mp3". No playlist yet gives no folder.
                     if (folder != null && !"".equals(folder)) {
                        string = folder + "/" + string;
                     }
                     infoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(string) });
                  }
                  catch (IOException ex) {
                     // On IOException the task never starts, its reference and the pending item
                     // are cleared, and the error is posted through the handler rather than shown
                     // inside onPrepareDialog.
                     ex.printStackTrace();
                     this.infoTask = null;
                     this.pendingInfoItem = null;
                     if (this.handler != null) {
                        this.handler.post(new ErrorPostRunnable(this, pendingInfoItem));
                     }
                  }
               }
               else {
                  final RemoteInfoTask infoTask2 = new RemoteInfoTask(prepareCallback);
                  this.infoTask = infoTask2;
                  infoTask2.execute(new String[] { pendingInfoItem.getUri() });
               }
            }
         }
         else if (this.handler != null) {
            this.handler.post(new NoTrackRunnable(this));
         }
      }
   }
   
   @Override
   public boolean onPrepareOptionsMenu(final Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }
   
   /**
    * For expandable playlists, re-reads the manager's stored status: EXPANDED starts a new
    * expansion, SAVED a load with a 24-hour max age, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistIsExpandable) {
         ActivityTracker.onRestart();
         final PlaylistStatus status = Radio124427_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(final Bundle bundle) {
      super.onRestoreInstanceState(bundle);
      // Kept for onResume, which applies it once the list exists and then clears it.
      this.listState = bundle.getParcelable("listState");
   }
   
   @Override
   protected void onResume() {
      super.onResume();
      if (this.listState != null) {
         this.getListView().onRestoreInstanceState(this.listState);
         this.listState = null;
      }
      ActivityTracker.onResume(this);
   }
   
   @Override
   public Object onRetainNonConfigurationInstance() {
      // Called on a configuration change; the flag stays set until the next onPause.
      this.configChanging = true;
      return super.onRetainNonConfigurationInstance();
   }
   
   /**
    * Saves every key that onCreate and onRestoreInstanceState read back: list state, pending info
    * item, track info strings and scroll, menu flags, expandability and status text. The dialog's
    * scroll is read only while the info dialog is showing.
    */
   @Override
   public void onSaveInstanceState(final Bundle bundle) {
      super.onSaveInstanceState(bundle);
      // The list state is also kept in the field, so onResume applies it again.
      this.listState = this.getListView().onSaveInstanceState();
      bundle.putParcelable("listState", this.listState);
      if (this.pendingInfoItem != null) {
         bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
      }
      bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }
      bundle.putString("TrackInfoTitle", this.trackInfoTitle);
      bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
      bundle.putString("TrackInfoArtist", this.trackInfoArtist);
      bundle.putString("TrackInfoYear", this.trackInfoYear);
      bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      bundle.putString("TrackInfoDescription", this.trackInfoDescription);
      bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
      bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
      bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
      bundle.putString("StatusText", this.statusText);
   }
   
   /**
    * Binds the audio and cache services, registers the three receivers with their action filters,
    * and refreshes the now-playing display. Each receiver is created only while its field is null,
    * which onStop restores, so each start registers them once.
    */
   @Override
   protected void onStart() {
      super.onStart();
      ActivityTracker.onStart(this);
      ThemeHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
      this.playerType = PodcastPreferences.getPlayerType(this);
      // Skipped while a bind from playTrack or an earlier onStart has not been undone by onStop.
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         final Intent intent = new Intent("com.Garvalix.CoranRadio.audio.action.START", null, this, AudioService.class);
         // The same player type extra, 3, that the play button sends.
         intent.putExtra("com.Garvalix.CoranRadio.extra.PLAYER_TYPE", 3);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!this.cacheBound) {
         // The flag is set before binding so that onStop unbinds whatever was requested.
         this.cacheBound = true;
         this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }
      if (this.audioServiceReceiver == null) {
         final IntentFilter intentFilter = new IntentFilter("com.Garvalix.CoranRadio.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.Garvalix.CoranRadio.broadcast.ERROR");
         intentFilter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Radio124427$AudioServiceReceiver(this);
         if (this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, intentFilter);
         }
      }
      if (this.ringtoneReceiver == null) {
         final IntentFilter intentFilter2 = new IntentFilter("com.Garvalix.CoranRadio.SetRingtoneService.RINGTONE_SET");
         intentFilter2.addAction("com.Garvalix.CoranRadio.SetRingtoneService.ERROR");
         intentFilter2.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new Radio124427$SetRingtoneReceiver(this);
         if (this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, intentFilter2);
         }
      }
      if (this.playlistManagerReceiver == null) {
         final IntentFilter intentFilter3 = new IntentFilter("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter3.addAction("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter3.addAction("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter3.addAction("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter3.addAction("com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.ERROR");
         intentFilter3.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Radio124427$PlaylistManagerReceiver(this);
         if (this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
         }
      }
      // Until the service is connected, updateNowPlaying does nothing.
      this.updateNowPlaying();
   }
   
   /**
    * Saves an expandable playlist, cancels the load task, unbinds both services, unregisters the
    * receivers and sets them to null so that onStart registers them again, and drops cached views.
    */
   @Override
   protected void onStop() {
      super.onStop();
      // Saving is skipped while the manager is saving or expanding; an expansion started by
      // expandPlaylist already saves its result.
      if (this.playlistIsExpandable && !Radio124427_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }
      if (this.loadTask != null) {
         this.loadTask.cancel(true);
         this.loadTask = null;
      }
      // A pending bind also leads to unbinding, because bindService registers the connection even
      // before it connects.
      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }
      if (this.cacheBound) {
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
      if (this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }
      // These views are looked up again on next use, so setTrackTitle and the receivers find the
      // current layout.
      this.trackTitleView = null;
      this.seekBar = null;
      // Clears the refresh spinner and any queued progress request.
      this.hideRefreshProgress();
      ActivityTracker.onStop(this);
   }
   
   @Override
   protected void onUserLeaveHint() {
      final AudioService audioService = this.audioService;
   }
}
