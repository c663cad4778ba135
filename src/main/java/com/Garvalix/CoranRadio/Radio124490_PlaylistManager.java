/*
 * Handles playlist requests on one worker thread: loading a stored playlist with an age limit,
 * expanding the current playlist with tracks from string-array resources, saving it, and
 * cancelling work in progress. Results reach other components as default-category broadcasts. The
 * status is kept in a volatile field and mirrored to private preferences, where the static helpers
 * read it. A static current playlist carries results from one action to the next, so the load,
 * expand and save order matters. Cancel requests act immediately through onStartCommand, and the
 * worker checks the resulting state once each step is done.
 */
package com.Garvalix.CoranRadio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it processes queued intents one by one on a single worker thread, so the
 * actions never overlap within one instance.
 */
public class Radio124490_PlaylistManager extends IntentService {
    
    /**
     * onHandleIntent matches the action against these strings with equals; any other action, or a
     * null one, leads to no work.
     */
    final public static String ACTION_LOAD_PLAYLIST =
        "com.Garvalix.CoranRadio.Radio124490.PlaylistManager.action.LOAD";
    
    final public static String ACTION_EXPAND_PLAYLIST =
        "com.Garvalix.CoranRadio.Radio124490.PlaylistManager.action.EXPAND";
    
    final public static String ACTION_SAVE_PLAYLIST =
        "com.Garvalix.CoranRadio.Radio124490.PlaylistManager.action.SAVE";
    
    final public static String ACTION_CANCEL_PLAYLIST_OPERATION =
        "com.Garvalix.CoranRadio.Radio124490.PlaylistManager.action.CANCEL";
    
    /**
     * Every broadcast below is sent with sendBroadcast and the default category; which extras it
     * carries depends on the sender.
     */
    final public static String BROADCAST_PLAYLIST_LOADED =
        "com.Garvalix.CoranRadio.Radio124490.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    final public static String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.Garvalix.CoranRadio.Radio124490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    final public static String BROADCAST_PLAYLIST_EXPANDED =
        "com.Garvalix.CoranRadio.Radio124490.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    final public static String BROADCAST_PLAYLIST_SAVED =
        "com.Garvalix.CoranRadio.Radio124490.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    final public static String BROADCAST_ERROR =
        "com.Garvalix.CoranRadio.Radio124490.PlaylistManager.broadcast.ERROR";
    
    /**
     * Name of the private preferences file that setStatus writes and readStatus reads, so status
     * stays readable after this service instance is gone.
     */
    final public static String PREFERENCES =
        "com.Garvalix.CoranRadio.Radio124490.PlaylistManager";
    
    final public static String PREF_STATUS = "STATUS";
    
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, the load age limit when no extra
     * is given.
     */
    final private static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    
    /**
     * Extra keys contain no class segment, unlike the action, broadcast and preference strings
     * above.
     */
    final public static String EXTRA_PLAYLIST_FILENAME =
        "com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME";

    final public static String EXTRA_MAX_AGE_MILLISECS =
        "com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    final public static String EXTRA_FILES_RES_ID =
        "com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID";
    
    final public static String EXTRA_TITLES_RES_ID =
        "com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID";
    
    final public static String EXTRA_DESCRIPTIONS_RES_ID =
        "com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    final public static String EXTRA_TRACK_TYPES_RES_ID =
        "com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Used only by expand: when true and the filename is not empty, the expanded playlist is
     * written to that file after being broadcast.
     */
    final public static String EXTRA_SAVE_AFTER_EXPANDING =
        "com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    final public static String EXTRA_STATUS =
        "com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS";
    
    final public static String EXTRA_PLAYLIST_ID =
        "com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * A static shared across service instances while the process lives; a successful load or
     * expand writes it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    // PlaylistFile and PlaylistBuilder are declared volatile so that other threads can safely read their
    // state, and cancelling them is possible in onDestroy and onStartCommand.
    private volatile PlaylistFile store;
    private volatile PlaylistBuilder expander;
    /**
     * Set by onStartCommand on a cancel request; the load handler checks it after reading, and the
     * expand handler checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to setStatus; broadcastError and the not-loaded broadcast report its name,
     * so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Gives UNKNOWN when nothing is stored. Stored values come from PlaylistStatus.name() in
     * setStatus, so valueOf turns them back into the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            contextWrapper.getSharedPreferences(Radio124490_PlaylistManager.PREFERENCES, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            statusResult = PlaylistStatus.valueOf( preferences.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }
        return statusResult;
    }
    
    /**
     * Reads the preference each time rather than the field, so callers outside the worker see the
     * latest status.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusResult = readStatus(contextWrapper);
        return ( statusResult == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusResult = readStatus(contextWrapper);
        return ( statusResult == PlaylistStatus.LOADING || statusResult == PlaylistStatus.EXPANDING );
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusResult = readStatus(contextWrapper);
        return ( statusResult == PlaylistStatus.SAVING || statusResult == PlaylistStatus.EXPANDING );
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	Radio124490_PlaylistManager.currentPlaylist = playlist;
    }
    
    public Radio124490_PlaylistManager() {
        super("Radio124490_PlaylistManager");
    }
    
	@Override
    public void onCreate() {
        super.onCreate();
    }
    
	/**
	 * Leaves store alone while saving, so a write under way is not marked cancelled; a pending or
	 * running expander is always cancelled.
	 */
	@Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
	/**
	 * Called on the worker thread for each queued intent; each working branch sets its starting
	 * status before any work, so the query helpers reflect it.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist p = null;
                // A null or empty filename is rejected with ERROR_LOADING before any file is
                // touched.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancel sign overrides the load result, including a cancelled expander
                    // left from an earlier expand in this instance; a loaded playlist is then
                    // dropped and the current one kept.
                    if ( cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a load that succeeded and was not cancelled becomes the
                                // shared current playlist.
                                setCurrentPlaylist(p);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Set first, so isExpanding and the combined helpers report EXPANDING while the
                // build runs.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    // The original playlist's id goes into each error broadcast below, so
                    // receivers know which playlist the failure concerns.
                    final String clientTag = originalPlaylist.getId();
                    // Missing resource-id extras default to 0, which is not a resource id, and
                    // getStringArray throws Resources.NotFoundException for it; callers must pass
                    // all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // A missing filename is null and passes the empty-string test; the later save
                    // then fails with ERROR_SAVING.
                    final boolean saveOriginalPlaylistAfterExpanding =
                        !("".equals(filename)) &&
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel that arrived before this point is reported here and the build is
                    // skipped; with status now CANCELLED_EXPANDING, the checks below send nothing
                    // more and no save runs.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.getId());
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field before building, so onStartCommand or onDestroy
                            // can cancel it during the build.
                            expander = new PlaylistBuilder(
                                originalPlaylist.getId(),
                                originalPlaylist.getName());
                            if (expander != null) {
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original's id, title,
                                // description, author and cover image, and takes its
                                // tracks from the four arrays.
                                expandedPlaylist =
                                    expander.setDescription( originalPlaylist.getDescription() )
                                        .setAuthor( originalPlaylist.getAuthor() )
                                        .setCoverImage( originalPlaylist.getCoverImage() )
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, clientTag);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast goes out,
                            // so receivers reading getCurrentPlaylist get it.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save follows the expanded broadcast, so status moves from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING, each broadcast in turn.
                        if (saveOriginalPlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, clientTag);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever the last load or expand made current; with none, savePlaylist
                // broadcasts ERROR_SAVING.
                final Playlist originalPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(originalPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL_PLAYLIST_OPERATION.equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
            		store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
            		expander.cancel();
                }
                // Requests that the system stop this service, which brings onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Yields the playlist only when the read neither failed nor was cancelled and the file is
     * within the age limit; any other outcome yields null.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
        Playlist p = null;
        store = new PlaylistFile();
        if (store != null) {
            try {
                // Read before loading, so the duration of the read is not counted in the age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A read that was cancelled leaves p null and the status at LOADING for the
                // caller to settle. One that failed without throwing sets ERROR_LOADING.
                if (!store.isCancelled() && !store.hasFailed()) {
                    final long playlistAge = now - store.timestamp;
                    // Zero or a negative max age means no limit. Otherwise a file stamped in the
                    // future, or older than the limit, is STALE: with the one-day default, an age
                    // of 90,000,000 ms exceeds 86,400,000.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    /**
     * Requires a playlist and a non-empty filename; the playlist is wrapped in a new PlaylistFile
     * kept in store, and success returns right after the saved broadcast.
     */
    private void savePlaylist( Playlist originalPlaylist, String filename ) {
        if (originalPlaylist != null && filename != null && !"".equals(filename)) {
            // Needed on the expand path, where status is EXPANDED on arrival; onDestroy spares
            // store only while status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistFile(originalPlaylist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the arguments are invalid or writing failed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Reports the current status field, so callers must set status first; filename and playlist id
     * are attached only when they are non-null.
     */
    private void broadcastError( String filename, String clientTag ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(
                EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (clientTag != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, clientTag);
        }
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Keeps field and preference in step; commit writes synchronously on this thread, so a
     * readStatus called afterward sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences =
            getSharedPreferences(Radio124490_PlaylistManager.PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
}
