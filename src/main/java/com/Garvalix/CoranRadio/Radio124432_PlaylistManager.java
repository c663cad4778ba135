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
public class Radio124432_PlaylistManager extends IntentService {
	
	
	/*******
	 * Public constants
	 *******/

	///////// Action strings
	
	/** The string that identifies the expand action within an Intent. */
	public static final String ACTION_EXPAND = 
			"com.Garvalix.CoranRadio.Radio124432.PlaylistManager.action.EXPAND";

	/** The string that identifies the load action within an Intent. */
	public static final String ACTION_LOAD = 
			"com.Garvalix.CoranRadio.Radio124432.PlaylistManager.action.LOAD";

	/** The string that identifies the save action within an Intent. */
	public static final String ACTION_SAVE = 
			"com.Garvalix.CoranRadio.Radio124432.PlaylistManager.action.SAVE";
	
	/** The string that identifies the cancel action within an Intent. */
	public static final String ACTION_CANCEL = 
			"com.Garvalix.CoranRadio.Radio124432.PlaylistManager.action.CANCEL";
	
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
     * The extras sent with a Radio124432_PlaylistManager broadcast can contain
     * both a playlist ID and a filename, just one of them or none of them. */
	public static final String BROADCAST_FROM_PLAYLIST_MANAGER_ACTION_BASE = 
			"com.Garvalix.CoranRadio.Radio124432.PlaylistManager.broadcast";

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
	 * not reset to null when the Radio124432_PlaylistManager object is 
	 * destroyed. */
    private static Playlist currentPlaylist = null;
    
    /** A reference to the most recent playlist loading or saving task. */
    volatile private PlaylistFile playlistFile;
    
    /** The status of the most recently executed Radio124432_PlaylistManager
     * task. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** The most recent playlist expanding task. */
    private volatile PlaylistBuilder expander;
    
    /**
     * Only onStartCommand writes this flag, and only to true. It is volatile because it is set on
     * the main thread and read on the worker thread in onHandleIntent.
     */
    private volatile boolean cancelRequested;
    
    /** Default constructor. */
    public Radio124432_PlaylistManager() {
        // The name passed to IntentService names its worker thread. Intents are handled on that
        // thread one at a time, in arrival order.
        super("Radio124432_PlaylistManager");
    }
    
    /**
     * This may be null until a load, an expand or setCurrentPlaylist has stored a playlist.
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
        // The task is kept in a field so that onStartCommand and onDestroy can mark it cancelled
        // while read() runs.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before read() starts, so the file's age is measured from the
                // start of the request. Read time is not counted toward staleness.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the read was cancelled, null is returned and the status stays LOADING. If it
                // failed without throwing, the status is ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long playlistFileLastModified = playlistFile.timestamp;
                    long ageMillis = currentTimeMillis - playlistFileLastModified;
                    // A limit below 1 turns the staleness check off. A negative age, meaning the
                    // file is newer than the clock, counts as stale. Example: with the default of
                    // 86,400,000 ms, a file modified 2 h earlier is 7,200,000 ms old, so it is
                    // FRESH.
                    if (maxStalenessMillis < 1 
                            || (ageMillis >= 0 && ageMillis <= maxStalenessMillis)) {
                        newPlaylist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }                    
                } else if (!playlistFile.isCancelled()) {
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
        // A null or empty filename fails before any file is touched. The error broadcast then
        // carries the filename only if it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the write so that onDestroy leaves this task running instead of
            // marking it cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            } else {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            EXTRA_FILENAME, filename);
                    // PLAYLIST_SAVED is sent only after write() returned without an exception.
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
        // The field is set first because broadcastError reports this.status, so callers must call
        // setStatus before broadcastError.
        this.status = status;
        // This file name must match the one used in readStatus, or readers will only ever see
        // UNKNOWN.
        SharedPreferences managerSharedPrefs = getSharedPreferences(
                         "com.Garvalix.CoranRadio.Radio124432.PlaylistManager", 
                         MODE_PRIVATE);
        if (managerSharedPrefs != null) {
            SharedPreferences.Editor managerEditor = 
                    managerSharedPrefs.edit();
            if (managerEditor != null) {
                managerEditor.putString("STATUS", status.name());
                // commit() writes synchronously on the worker thread, so the status is stored
                // before the next step or broadcast.
                managerEditor.commit();
            }
        }
    }
    
    /**
     * Filename and playlist ID are optional extras, added only when not null. The status extra is
     * always present.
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
     * Radio124432_PlaylistManager and returns the current status of the
     * playlist operation. */
    static PlaylistStatus readStatus(
            ContextWrapper context) {
        // When no status was ever stored, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences managerSharedPrefs = 
                    context.getSharedPreferences(
                            "com.Garvalix.CoranRadio.Radio124432.PlaylistManager",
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
    	// This sends no broadcast and does not change the stored status.
    	currentPlaylist = playlist;
    }
    
    /** Finds out whether a playlist is being expanded
     * (PlaylistStatus.EXPANDING). */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = 
                Radio124432_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /** Finds out whether a playlist is being loaded (PlaylistStatus.LOADING)
     * or expanded (PlaylistStatus.EXPANDING). */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = 
                Radio124432_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /** Finds out whether a playlist is being saved (PlaylistStatus.SAVING)
     * or expanded (PlaylistStatus.EXPANDING). */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = 
                Radio124432_PlaylistManager.readStatus(context);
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
        // A save in progress is not cancelled, so the playlist file is never abandoned mid-write.
        // Pending or running loads are marked cancelled.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = TaskState.CANCELLED;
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
            	// EXTRA_LOAD_FILENAME has the same key string as EXTRA_FILENAME, so load, save and
            	// expand all read one extra.
            	String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
            	// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms. It is computed in int, which
            	// is enough for up to 24 days. A value of 0 or below accepts a file of any age.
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
	            	// Cancellation is checked after loading. A playlist read before the cancel
	            	// arrived is discarded, and the current playlist stays as it was.
	            	if (cancelRequested
	            	        || (playlistFile != null && playlistFile.isCancelled())
	            	        || (expander != null && expander.isCancelled())) {
	            	    setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	    broadcastError(filename, null);
	            	} else if (playlist != null) {
	            		// Broadcast that the playlist is ready
	            		if (playlist != null) {
	                    	Intent broadcastIntent = new Intent();
	                    	broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The static playlist is replaced before the broadcast, so receivers
	                        // that call getCurrentPlaylist see the new one.
	                        currentPlaylist = playlist;
	                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                        sendBroadcast(broadcastIntent);
	            		}
	            	} else {
	                   	// This NOT_LOADED broadcast carries the status: STALE, NOT_FOUND or
	                   	// ERROR_LOADING.
	                   	Intent broadcastIntent = new Intent();
	                	broadcastIntent.setAction(
	                	        BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    sendBroadcast(broadcastIntent);
	            	}
            	} else {
            		// A null or empty filename is reported as ERROR_LOADING without any read being
            		// attempted.
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion starts from the current static playlist. Without one, the result is
            	// ERROR_EXPANDING with no filename or ID extras.
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
        		Playlist currentPlaylist = 
        		        Radio124432_PlaylistManager.getCurrentPlaylist();
        		String playlistId = null;
        		if (currentPlaylist != null) {
        			playlistId = currentPlaylist.getId();
            		// A missing extra defaults to 0, which is never a valid resource ID.
            		// getStringArray then throws Resources.NotFoundException, so all four extras
            		// are needed.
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
                    // An empty filename disables saving. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = 
                            !"".equals(filename) 
                            && intent.getBooleanExtra(
                                    EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false);
                	// A cancel that arrived before building starts skips the build entirely.
                	if (cancelRequested) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                	}  else if (currentPlaylist != null) {
                		Resources resources = getResources();
                        if (resources != null) {
                    		// The builder is stored in the field before any tracks are added, so a
                    		// cancel can reach it while it builds.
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
                                	// The expanded playlist keeps the ID and name of the current
                                	// one. Only its tracks come from the resource arrays.
                                	playlist = expander
                                			.addTracks(files, titles, descriptions, trackTypeNames)
                                			.build();
                    		}
                		}
                	}
                    // A cancelled builder takes precedence over a playlist that was already built.
                    // That playlist is then dropped.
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
                            // The static playlist is replaced before the broadcast is sent. The
                            // broadcast carries only the playlist ID, not a filename.
                            Radio124432_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcastIntent);
                		}
                		// The save runs after the EXPANDED broadcast, so a failed save does not
                		// undo the expansion. The status ends as SAVED or ERROR_SAVING.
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
            	// The save uses the static current playlist, which may be null. savePlaylist then
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = 
            	        Radio124432_PlaylistManager.getCurrentPlaylist();
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename); 
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // running task instead of waiting behind it in the queue.
        if (intent != null 
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Stop the running load, save or expand task
            cancelRequested = true;
            if (playlistFile != null) {
                playlistFile.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start ID stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
