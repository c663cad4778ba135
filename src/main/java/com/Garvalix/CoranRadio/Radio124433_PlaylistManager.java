package com.Garvalix.CoranRadio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio124433_PlaylistManager extends IntentService {
	
	
	/*******
	 * Public constants
	 *******/

	///////// Action strings
	
	/** The string that identifies the expand action within an Intent. */
	public static final String ACTION_EXPAND = 
			"com.Garvalix.CoranRadio.Radio124433.PlaylistManager.action.EXPAND";

	/** The string that identifies the load action within an Intent. */
	public static final String ACTION_LOAD = 
			"com.Garvalix.CoranRadio.Radio124433.PlaylistManager.action.LOAD";

	/** The string that identifies the save action within an Intent. */
	public static final String ACTION_SAVE = 
			"com.Garvalix.CoranRadio.Radio124433.PlaylistManager.action.SAVE";
	
	/** The string that identifies the cancel action within an Intent. */
	public static final String ACTION_CANCEL = 
			"com.Garvalix.CoranRadio.Radio124433.PlaylistManager.action.CANCEL";
	
	/////// Intent extras for broadcast messages
	
	/** The file path of a Playlist that has succeeded loading or saving. */
	public static final String EXTRA_FILENAME = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME";
	
	/** The status (PlaylistStatus) of a particular playlist. */
	public static final String EXTRA_STATUS = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS";
	
	/** The ID of a Playlist. */
	public static final String EXTRA_PLAYLIST_ID = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID";
	
	/////// Intent extras for the load action
	
	/** The file path of a Playlist to load. */
    public static final String EXTRA_LOAD_FILENAME = 
    		"com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME";
	
    /** The maximum number of milliseconds the user will accept between the 
     * Last-Modified time of the playlist file and the current time.
     * If the file's Last-Modified time before this time, the Playlist object 
     * that is returned will be null and the status will be STALE. */
    public static final String EXTRA_LOAD_MAX_AGE_MILLISECS =
    		"com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
	/////// Intent extras for the expand action
	
    /** The ID of the string-array resource with the file paths of the tracks
     * of the expanded Playlist. */
    public static final String EXTRA_EXPAND_FILES_RES_ID =
    		"com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID";
	
    /** The ID of the string-array resource with the titles of the tracks
     * of the expanded Playlist. */
    public static final String EXTRA_EXPAND_TITLES_RES_ID =
    		"com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID";
    
    /** The ID of the string-array resource with the descriptions of the tracks
     * of the expanded Playlist. */
    public static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID =
    		"com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** The ID of the string-array resource with the track types of the tracks
     * of the expanded Playlist. */
    public static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID =
    		"com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** A boolean value that causes the expanded playlist to be saved after it's
     * expanded if set to true. */
    public static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING =
    		"com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    ////// Broadcast actions
    
    /** The prefix of the actions that this service broadcasts.
     * The extras sent with a Radio124433_PlaylistManager broadcast can contain
     * both a playlist ID and a filename, just one of them or none of them. */
	public static final String BROADCAST_FROM_PLAYLIST_MANAGER_ACTION_BASE = 
			"com.Garvalix.CoranRadio.Radio124433.PlaylistManager.broadcast";

	/** The broadcast action that indicates that a playlist has been loaded.
	 * The current playlist is updated before it is sent. */
	 public static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
			BROADCAST_FROM_PLAYLIST_MANAGER_ACTION_BASE + ".PLAYLIST_LOADED";

	/** The broadcast action that indicates that a playlist has been saved. */
	 public static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
			BROADCAST_FROM_PLAYLIST_MANAGER_ACTION_BASE + ".PLAYLIST_SAVED";

	/** The broadcast action that indicates that the playlist has been
	 * expanded. The current playlist is updated before it is sent. */
	 public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
			BROADCAST_FROM_PLAYLIST_MANAGER_ACTION_BASE + ".PLAYLIST_EXPANDED";
			
			/** The broadcast action that indicates that the playlist could not
			 * be loaded. */
			 public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
					BROADCAST_FROM_PLAYLIST_MANAGER_ACTION_BASE + ".PLAYLIST_NOT_LOADED";
			
	/** The broadcast action that indicates that an operation failed or was
	 * cancelled. */
	 public static final String BROADCAST_ACTION_ERROR = 
			BROADCAST_FROM_PLAYLIST_MANAGER_ACTION_BASE + ".ERROR";

	/** The playlist that is currently active. This static variable is 
	 * not reset to null when the Radio124433_PlaylistManager object is 
	 * destroyed. */
    private static Playlist currentPlaylist = null;
    
    /** A reference to the most recent playlist loading or saving task. */
    volatile private PlaylistFile playlistStore;
    
    /** The status of the most recently executed Radio124433_PlaylistManager
     * task. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** The most recent playlist expanding task. */
    private volatile PlaylistBuilder expander;
    
    /**
     * Only onStartCommand writes this flag, and only to true. It is volatile because the main
     * thread sets it and the worker thread reads it.
     */
    private volatile boolean cancelRequested;
    
    /** Default constructor. */
    public Radio124433_PlaylistManager() {
        // This name labels the IntentService worker thread. Intents are processed there one at a
        // time, in arrival order.
        super("Radio124433_PlaylistManager");
    }
    
    /**
     * The result is null until a load, an expand or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /** Reads in the file filename and returns the Playlist read from it.
     * @return The Playlist read from the file, or null if the file could not
     * be found or read, is stale, or the task was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxStalenessMillis) {
        Playlist newPlaylist = null;
        // The task is held in a field so that onStartCommand and onDestroy can mark it cancelled
        // while read() runs.
        playlistStore = new PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is taken before read(), so the age excludes how long the read itself
                // takes.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read returns null and leaves the status at LOADING. A read that
                // failed without throwing returns null with the status ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long fileLastModifiedMillis = playlistStore.timestamp;
                    long ageMillis = currentTimeMillis - fileLastModifiedMillis;
                    // A limit below 1 disables the staleness check. A negative age, meaning the
                    // file is newer than the clock, counts as stale. Example: with the default of
                    // 86,400,000 ms, a file modified 30 h earlier is 108,000,000 ms old, so it is
                    // STALE.
                    if (maxStalenessMillis < 1 
                            || (ageMillis >= 0 && ageMillis <= maxStalenessMillis)) {
                        newPlaylist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }                    
                } else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once. The filename extra is sent
        // only when it is not null.
        if (playlist == null 
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the write so that onDestroy does not mark this task cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistFile(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            EXTRA_FILENAME, filename);
                    // PLAYLIST_SAVED is sent only after write() returned normally.
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /** Sets the current playlist operation to status and also stores this 
     * status in a {@link android.content.SharedPreferences} object so it
     * can be read by other classes running in the same process. */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status, so call setStatus
        // before broadcastError.
        this.status = status;
        // This file name must match the one used in readStatus.
        SharedPreferences managerSharedPrefs = getSharedPreferences(
                         "com.Garvalix.CoranRadio.Radio124433.PlaylistManager", 
                         MODE_PRIVATE);
        if (managerSharedPrefs != null) {
            SharedPreferences.Editor managerEditor = 
                    managerSharedPrefs.edit();
            if (managerEditor != null) {
                managerEditor.putString("STATUS", status.name());
                // commit() stores the status synchronously on the worker thread, before any
                // following broadcast.
                managerEditor.commit();
            }
        }
    }
    
    /**
     * The status extra is always sent. Filename and playlist ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    /** Reads the {@link android.content.SharedPreferences} of this manager
     * from a context that does not need to be associated with a
     * Radio124433_PlaylistManager and returns the current status of the
     * playlist operation. */
    static PlaylistStatus readStatus(
            ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences managerSharedPrefs = 
                    context.getSharedPreferences(
                            "com.Garvalix.CoranRadio.Radio124433.PlaylistManager",
                            MODE_PRIVATE);
        if (managerSharedPrefs != null && managerSharedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Only setStatus writes this key, using name().
            status = PlaylistStatus.valueOf(managerSharedPrefs.getString(
                            "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /** Sets the current playlist without starting the service to load the
     * playlist from file. */
    static void setCurrentPlaylist(Playlist playlist) {
    	// No broadcast is sent, and the stored status is unchanged.
    	currentPlaylist = playlist;
    }
    
    /** Finds out whether a playlist is being expanded
     * (PlaylistStatus.EXPANDING). */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = 
                Radio124433_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /** Finds out whether a playlist is being loaded (PlaylistStatus.LOADING)
     * or expanded (PlaylistStatus.EXPANDING). */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = 
                Radio124433_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /** Finds out whether a playlist is being saved (PlaylistStatus.SAVING)
     * or expanded (PlaylistStatus.EXPANDING). */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = 
                Radio124433_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /************ Overridden superclass methods **********/
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish, so the file is not left half written. Pending or
        // running loads are marked cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = TaskState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /** Performs the action specified by the Intent. */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	// EXTRA_LOAD_FILENAME and EXTRA_FILENAME share one key string.
            	String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
            	// The default is 86,400,000 ms, one day, computed in int, which fits up to about
            	// 24 days. A value of 0 or less accepts a file of any age.
            	long maxPlaylistStalenessMillis = 
            			intent.getLongExtra(
            					EXTRA_LOAD_MAX_AGE_MILLISECS,
            					// 1000 milliseconds/second * 
            					// 60 seconds/minute * 
            					// 60 minutes/hour = 
            					// one day's worth of milliseconds
            					1000 * 60 * 60 * 24);
            	if (filename != null && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(
	            			filename, 
	            			maxPlaylistStalenessMillis);
	            	// Cancellation is checked after the load. A playlist read before the cancel is
	            	// discarded, and the current playlist is kept.
	            	if (cancelRequested
	            	        || (playlistStore != null && playlistStore.isCancelled())
	            	        || (expander != null && expander.isCancelled())) {
	            	    setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	    broadcastError(filename, null);
	            	} else if (playlist != null) {
	            		// Broadcast that the playlist is ready
	            		if (playlist != null) {
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static playlist is set before the broadcast, so receivers see
	                        // the new playlist.
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        sendBroadcast(broadcastIntent);
	            		}
	            	} else {
	                   	// The status extra is STALE, NOT_FOUND or ERROR_LOADING.
	                   	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(
	                	        BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    sendBroadcast(broadcastIntent);
	            	}
            	} else {
            		// A null or empty filename gives ERROR_LOADING with no read attempted.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion needs an existing current playlist. Without one, the result is
            	// ERROR_EXPANDING with no extras.
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
        		Playlist currentPlaylist = 
        		        Radio124433_PlaylistManager.getCurrentPlaylist();
        		String playlistId = null;
        		if (currentPlaylist != null) {
        			playlistId = currentPlaylist.getId();
            		// Each missing ID defaults to 0, which is never a valid resource.
            		// getStringArray then throws Resources.NotFoundException.
            		int filesResID = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
                	int titlesResID = 
                			intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
                	int descriptionsResID = 
                			intent.getIntExtra(
                					EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResID = 
                			intent.getIntExtra(
                					EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
                	String filename =
                	        intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes here, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = 
                            !"".equals(filename) 
                            && intent.getBooleanExtra(
                                    EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false);
                	// A cancel received before building skips the build.
                	if (cancelRequested) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                	}  else if (currentPlaylist != null) {
                		Resources resources = getResources();
                        if (resources != null) {
                    		// The builder is kept in the field before tracks are added, so a
                    		// cancel can stop it.
                    		expander = new PlaylistBuilder(
                    		        currentPlaylist.getId(),
                    		        currentPlaylist.getName());
                            if (expander != null) {
                    			String[] files = resources.getStringArray(filesResID);
                                	String[] titles = resources.getStringArray(titlesResID);
                                	String[] descriptions = 
                                    		resources.getStringArray(
                                    				descriptionsResID);
                                	String[] trackTypeNames = 
                                			resources.getStringArray(
                                					trackTypesResID);
                                	// The result keeps the ID and name of the current playlist.
                                	// Only its tracks come from the resource arrays.
                                	playlist = expander
                                			.addTracks(files, titles, descriptions, trackTypeNames)
                                			.build();
                    		}
                		}
                	}
                    // A cancelled builder wins over a playlist that was already built. That
                    // playlist is not used.
                    if (expander != null 
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// Broadcast that the expanded playlist is ready
                		if (playlist != null) {
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(
                        	        BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before broadcasting. Only the
                            // playlist ID is sent.
                            Radio124433_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                		}
                		// The save follows the EXPANDED broadcast, so a failed save leaves the
                		// expansion in place, with status ERROR_SAVING.
                		if (saveAfterExpanding) {
                		    savePlaylist(playlist, filename);
                		}
                    } else if (!cancelRequested) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	// The static current playlist is saved. If it is null, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = 
            	        Radio124433_PlaylistManager.getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename); 
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before queueing, so a cancel reaches the running task
        // immediately instead of waiting in the queue.
        if (intent != null 
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Stop the running load, save or expand task
            cancelRequested = true;
            if (playlistStore != null) {
                playlistStore.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start ID stops the service even with intents still queued.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
