/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and reports every outcome by broadcast. The playlist lives in a static field shared
 * through getCurrentPlaylist and setCurrentPlaylist, so EXPAND and SAVE act on whatever the last
 * LOAD, EXPAND or external setter left there. Each phase writes a PlaylistStatus to private shared
 * preferences, and readStatus and the is… helpers let other components poll progress. CANCEL is
 * handled in onStartCommand on the main thread instead of waiting in the queue, and it sets flags
 * that the worker checks.
 */
package com.Garvalix.CoranRadio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio124427_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = 
			"com.Garvalix.CoranRadio.Radio124427.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = 
			"com.Garvalix.CoranRadio.Radio124427.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = 
			"com.Garvalix.CoranRadio.Radio124427.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = 
			"com.Garvalix.CoranRadio.Radio124427.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = 
			"com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = 
			"com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = 
			"com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = 
			"com.Garvalix.CoranRadio.Radio124427.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86400000 ms. LOAD uses it when the intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	private static final String PLAYLIST_MANAGER_PREFS_NAME = 
			"com.Garvalix.CoranRadio.Radio124427.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	static private Playlist currentPlaylist = null;
	
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread by onHandleIntent. They hold the current I/O task and builder so that a
	 * cancel can reach the work in progress.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Mirrors the last value persisted by setStatus. broadcastError sends this field, not the
	 * stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio124427_PlaylistManager () {
		super ("Radio124427_PlaylistManager");
		
	}
	
	@Override
	public void onCreate () {
		super.onCreate ();
	}
	
	@Override
    public int onStartCommand (final Intent intent, final int flags, 
    		final int startId) {
		
		// Checked before super queues the intent. The queued CANCEL later reaches onHandleIntent,
		// which has no branch for it and does nothing.
		if ((intent != null) && ACTION_CANCEL.equals (intent.getAction ())) {
			cancelled = true;
	    	if (playlistFile != null) {
	    		playlistFile.state = TaskState.CANCELLED;
	    	}
	    	if (playlistBuilder != null) {
	    		playlistBuilder.cancel ();
	    	}
	    	stopSelf ();
		}
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
    public void onDestroy () {
		// A running save is left to finish. Only pending or running load I/O is marked cancelled,
		// while the builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// Cancel I/O if possible
	    	if ((playlistFile != null) && 
	    			(playlistFile.isPending () || playlistFile.isRunning ())) {
	    		playlistFile.state = TaskState.CANCELLED;
	    	}
		}
    	// Cancel building if in progress
    	if ((playlistBuilder != null) && 
    			(playlistBuilder.isPending () || playlistBuilder.isRunning ())) {
    		playlistBuilder.cancel ();
    	}
	    super.onDestroy();
	}

	@Override
    protected void onHandleIntent (final Intent intent) {
		
        if (intent != null) {
            final String action = intent.getAction ();
            
            if (ACTION_LOAD.equals(action)) {   
            	// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
            	// read.
            	setStatus (PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra (EXTRA_FILENAME);
            	final long maxAge = intent.getLongExtra (EXTRA_MAX_AGE_MILLISECS, 
            			DEFAULT_MAX_AGE_MILLISECS);
            	// A null or empty filename gives ERROR_LOADING and an error broadcast, which has
            	// no filename extra when the filename is null.
            	if ((filename != null) && !"".equals (filename)) {
	            	final Playlist playlist = loadPlaylistFile (filename, maxAge);
					// If any of the three cancel signals is set, the result is CANCELLED_LOADING
					// even when a playlist was read, and currentPlaylist is left unchanged.
					if (!cancelled && 
							((playlistFile == null) || !playlistFile.isCancelled ()) &&
							((playlistBuilder == null) || !playlistBuilder.isCancelled ())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent responseIntent = new Intent ();
								responseIntent.setAction (ACTION_PLAYLIST_LOADED);
								responseIntent.addCategory (Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								Radio124427_PlaylistManager.currentPlaylist = playlist;
								responseIntent.putExtra (EXTRA_FILENAME, filename);
								this.sendBroadcast (responseIntent);
							}
						} else {
							// No playlist and no cancel: the status that loadPlaylistFile set,
							// such as STALE or NOT_FOUND, goes in EXTRA_STATUS so receivers can
							// tell the cases apart.
							final Intent responseIntent = new Intent ();
							responseIntent.setAction (ACTION_PLAYLIST_NOT_LOADED);
							responseIntent.addCategory (Intent.CATEGORY_DEFAULT);
							responseIntent.putExtra (EXTRA_STATUS, 
									status.name ());
							responseIntent.putExtra (EXTRA_FILENAME, filename);
							this.sendBroadcast (responseIntent);
						}
					} else {
	            		setStatus (PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError (filename, null);					
					}
            	} else {
            		setStatus (PlaylistStatus.ERROR_LOADING);
            		broadcastError (filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus (PlaylistStatus.EXPANDING);
        		// Copied into a local, so a concurrent setCurrentPlaylist cannot change which
        		// playlist this expansion reads.
        		final Playlist expandPlaylist = currentPlaylist;
        		if (expandPlaylist != null) {
	            	final String playlistId = expandPlaylist.getId ();
		           	// Each of the four string-array ids defaults to 0 when the extra is missing.
		           	// Callers are expected to supply all four.
		           	final int filesResId = 
	            			intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = 
	            			intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
	            	final int descrsResId = 
	            			intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = 
	            			intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra (EXTRA_FILENAME);
	            	// Saving needs a non-empty filename and the flag. A null filename passes this
	            	// test, because equals(null) is false, and savePlaylist then reports
	            	// ERROR_SAVING.
	            	final boolean saveAfterExpanding = 
	            			!"".equals (filename) && 
	            			intent.getBooleanExtra (EXTRA_SAVE_AFTER_EXPANDING, 
	            					false);
	            	final Playlist newPlaylist;
	            	// A cancel seen before building is reported at once, and the resource arrays
	            	// are never read.
	            	if (cancelled) {
	            		setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError (null, expandPlaylist.getId ());
	            		newPlaylist = null;
	            	} else {
		            	final Resources r = this.getResources ();
		            	if (r != null) {
		            		playlistBuilder = new PlaylistBuilder(expandPlaylist.getId (), 
		                    		expandPlaylist.getName ());
		            		if (playlistBuilder != null) {
			            		final String[] allFiles = 
			            				r.getStringArray (filesResId);
			            		final String[] allTitles = 
			            				r.getStringArray (titlesResId);
			            		final String[] allDescrs =  
			            				r.getStringArray (descrsResId);
			            		final String[] allTrackTypes = 
			            				r.getStringArray (trackTypesResId);
			
			            		// Metadata is copied from the loaded playlist, and tracks come
			            		// from the four resource arrays. The result keeps the loaded
			            		// playlist's id and name.
			            		newPlaylist = playlistBuilder.
			            				setDescription (expandPlaylist.getDescription ()).
			            				setAuthor (expandPlaylist.getAuthor ()).
			            				link (expandPlaylist.getLink ()).
			            				setCoverImage (expandPlaylist.getCoverImage ()).
			            				addTracks (allFiles, allTitles, allDescrs, 
			            						allTrackTypes).
			            				build ();
		            		} else {
		            			newPlaylist = null;
		            		}
		            	} else {
		            		newPlaylist = null;
		            	}
	            	}
	            	
	            	// A cancel seen before building has already been reported above.
	            	// A cancelled builder wins even if build returned a playlist.
	            	if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	            		// Nothing more to report.
	            	} else if ((playlistBuilder != null) && playlistBuilder.isCancelled ()) {
	            		setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError (null, playlistId);
	            	} else if (newPlaylist != null) {
	            		// EXPANDED is stored, the static playlist is replaced and the broadcast is
	            		// sent before the optional save. The save then moves the status on to
	            		// SAVING and then SAVED or ERROR_SAVING.
	            		setStatus (PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							final Intent responseIntent = new Intent ();
							responseIntent.setAction (ACTION_PLAYLIST_EXPANDED);
							responseIntent.addCategory (Intent.CATEGORY_DEFAULT);
							Radio124427_PlaylistManager.currentPlaylist = newPlaylist;
							responseIntent.putExtra (EXTRA_PLAYLIST_ID, 
									newPlaylist.getId ());
							this.sendBroadcast (responseIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist (newPlaylist, filename);
						}
	            	} else {
	            		// Reached when no playlist was built and no cancel was seen, for example
	            		// when getResources returned null.
	            		setStatus (PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError (null, playlistId);
	            	}
        		} else {
        			// EXPAND with no current playlist reports an error with neither a filename nor
        			// a playlist id.
        			setStatus (PlaylistStatus.ERROR_EXPANDING);
        			broadcastError (null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever is current. A null playlist, or a missing or empty filename, ends
            	// in ERROR_SAVING.
            	setStatus (PlaylistStatus.SAVING);
            	final Playlist newPlaylist = currentPlaylist;
            	final String filename = intent.getStringExtra (EXTRA_FILENAME);
            	
            	savePlaylist (newPlaylist, filename);
            	
            }
        }
        
    }

	static Playlist getCurrentPlaylist () {
		return (currentPlaylist);
	}
	
	static void setCurrentPlaylist (final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus (final PlaylistStatus status) {
		this.status = status;		
        final SharedPreferences statusPrefs = 
        		this.getSharedPreferences (PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
  	  	if (statusPrefs != null) {
	  	 	final SharedPreferences.Editor editor = statusPrefs.edit ();
	  		if (editor != null) {
		  	 	editor.putString (PLAYLIST_MANAGER_PREF_STATUS, status.name ());
		  	 	editor.commit ();
	  		}
  	  	}
    }
	
	/**
	 * Returns UNKNOWN when nothing has been stored. A stored value must be a PlaylistStatus
	 * constant name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus (final ContextWrapper ctx) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus statusValue = defaultStatus;
  	  	final SharedPreferences statusPrefs = 
    			ctx.getSharedPreferences (PLAYLIST_MANAGER_PREFS_NAME, 
    			ContextWrapper.MODE_PRIVATE);

		if ((statusPrefs != null) && 
				statusPrefs.contains (PLAYLIST_MANAGER_PREF_STATUS)) {
			final String statusValueStr = statusPrefs.getString (
					PLAYLIST_MANAGER_PREF_STATUS, defaultStatus.name ());
			statusValue = PlaylistStatus.valueOf (statusValueStr);	
		}
		return (statusValue);
	}
	
	static boolean isExpanding (final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus (ctx);
		return (status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * For example, LOADING makes this true and isSavingOrExpanding false, while EXPANDING makes
	 * both true.
	 */
	static boolean isLoadingOrExpanding (final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus (ctx);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding (final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus (ctx);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	private Playlist loadPlaylistFile (final String filename, 
			final long maxAge) {
		Playlist playlist = null;
		
        playlistFile = new PlaylistFile ();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis ();
				playlistFile.load (this, filename);
				// A cancelled load that did not fail leaves the status at LOADING and returns
				// null, and the caller's cancel check then reports CANCELLED_LOADING.
				if (!playlistFile.isCancelled () && !playlistFile.hasFailed ()) {
					final long age = now - playlistFile.timestamp;					
					// A maxAge of zero or less turns the check off. With maxAge 86400000 and a
					// file timestamp 25 hours old, age is 90000000, which is greater, so the
					// result is STALE with no playlist. A timestamp in the future (negative age)
					// is also STALE.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
			    		setStatus (PlaylistStatus.STALE);
					} else {
				        playlist = playlistFile.getPlaylist (this);
			    		setStatus (PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed ()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException fnfx) {
	    		// Must come before the IOException catch, since FileNotFoundException is a
	    		// subclass of it.
	    		setStatus (PlaylistStatus.NOT_FOUND);
			} catch (final IOException iox) {
				iox.printStackTrace ();
	    		setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}
	
	private void savePlaylist (final Playlist playlist, 
			final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals (filename)) { 
    		setStatus (PlaylistStatus.SAVING);
    		// Replaces the load task. Because the status is SAVING, onDestroy will not mark this
    		// save cancelled.
    		playlistFile = new PlaylistFile (playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save (this, filename);
				setStatus (PlaylistStatus.SAVED);
				final Intent responseIntent = new Intent ();
				responseIntent.setAction (ACTION_PLAYLIST_SAVED);
				responseIntent.addCategory (Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra (EXTRA_FILENAME, filename);
				this.sendBroadcast (responseIntent);
				// The return skips the error path below, which is reached on bad arguments or an
				// IOException.
				return;
			} catch (final IOException iox) {
				iox.printStackTrace ();
			}
		}
		
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	/**
	 * EXTRA_STATUS always carries the current status. The filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError (final String filename, 
			final String playlistId) {
		final Intent responseIntent = new Intent ();
		responseIntent.setAction (ACTION_ERROR);
		responseIntent.addCategory (Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra (EXTRA_STATUS, status.name ());
		if (filename != null) {
			responseIntent.putExtra (EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			responseIntent.putExtra (EXTRA_PLAYLIST_ID, playlistId);
		}
		this.sendBroadcast (responseIntent);
	}
	
}
