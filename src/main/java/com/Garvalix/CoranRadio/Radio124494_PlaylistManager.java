/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a static current playlist shared by every instance, and announces each
 * outcome with a broadcast. Each step writes a status to private shared preferences through
 * setStatus, so the static queries can read progress from any ContextWrapper without a reference
 * to the service. A LOAD reads a file through PlaylistFile and rejects it when it is older than
 * the allowed age. An EXPAND rebuilds the current playlist from four string-array resources
 * through PlaylistBuilder and may then save it, and a SAVE writes the current playlist to a file.
 * A CANCEL is acted on in onStartCommand on the main thread, which sets the volatile cancelled
 * field and cancels the live loader or expander so that the running handler sees it.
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
 * IntentService queues requests and handles them serially, so at most one load, expand or save
 * runs at a time per instance; the fields below are volatile because onStartCommand and onDestroy
 * touch them from the main thread.
 */
public class Radio124494_PlaylistManager extends IntentService {

	// These private fields hold state information between calls to the
	// Radio124494_PlaylistManager.onHandleIntent(Intent intent) method
	private volatile PlaylistStatus 	status;
	/**
	 * Set only by a CANCEL in onStartCommand; both handler branches test it so that they report a
	 * cancellation instead of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever PlaylistFile ran last, for a load or a save; onStartCommand and onDestroy
	 * cancel it by writing its state field.
	 */
	private volatile PlaylistFile 		loader;
	/**
	 * Builder of the last EXPAND, kept so that a CANCEL or onDestroy can call cancel() while
	 * build() runs.
	 */
	private volatile PlaylistBuilder 		expander;

	
	
	// -------------------------------------------------------------------------
	// Access to the current playlist
	//--------------------------------------------------------------------------------------

	private static Playlist currentPlaylist;
	
	
	/**
	 * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called; the value is
	 * static, so every instance in the process sees the same playlist.
	 */
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	
	
	/**
	 * Returns the playlist only when it is fresh; for a stale, missing, unreadable or cancelled
	 * file it returns null and the stored status says which, except on a cancel, which leaves
	 * LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist (String filename, long maxStaleTimespan) {
		Playlist playlist = null;
		
		loader = new PlaylistFile();
		
		if (null != loader) {
			try {
				// set current time for verifying playlist is not too old
				long currentTimestamp = System.currentTimeMillis();
				// load the playlist file
				loader.load(this, filename);
				// if cancelling or cancelled then skip rest of method
				if ( (!loader.isCancelled()) ) {
					// verify playlist not stale
					long staleDuration = currentTimestamp - loader.timestamp;
					// A maxStaleTimespan of zero or less turns the age check off; otherwise the
					// age must lie in 0..max inclusive, so a timestamp later than now counts as
					// stale. With the one-day default of 86,400,000 ms, a file written 3,600,000
					// ms ago is FRESH, and one written 90,000,000 ms ago is STALE and yields null.
					if ( (maxStaleTimespan <= 0) || ((staleDuration >= 0) && (staleDuration <= maxStaleTimespan)) ) {
						// retrieve the loaded playlist 
						playlist = loader.getPlaylist(this);
						// playlist is fresh so status is FRESH
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						// playlist is stale so status is STALE
						setStatus(PlaylistStatus.STALE);
					}
						
				}
			    
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so a PLAYLIST_NOT_LOADED receiver can tell
				// it apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return playlist;
	}
	
	
	/**
	 * Reads the status that setStatus committed, so any component can poll progress; returns
	 * UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.Garvalix.CoranRadio.Radio124494.PlaylistManager", MODE_PRIVATE);
		if ( (null != prefs) && prefs.contains("STATUS") )
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return s;
	}
	
	
	
	/**
	 * Installs a playlist for a later EXPAND or SAVE to work on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	
	
	
	// -------------------------------------------------------------------------
	// Saving, status and error broadcasting
	//--------------------------------------------------------------------------------------

	private void savePlaylist( Playlist p, String filename ) {
		
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING; the error broadcast then carries the filename only when it is not null.
		if ( (null != p) && (null != filename) && (!"".equals(filename)) ) {
			setStatus(PlaylistStatus.SAVING);
			// The save task replaces loader, which is why onDestroy tests for SAVING before it
			// cancels loader.
			loader = new PlaylistFile(p);
			
			if (null != loader) {
				try {
					loader.save(this, filename); // throws IOException on failure
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
											 filename);
					sendBroadcast(broadcastIntent);
					
					// Returning here keeps the success path away from the error reporting below,
					// which also runs when save throws.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the in-memory status for broadcasts and onDestroy, and persists it with commit(),
	 * which writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.Radio124494.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
			
	/**
	 * Sends the current status name, so setStatus must run first for the right reason to go out;
	 * null filename or playlistId arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS",
				status.name());
		if (null != filename)
			broadcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
					filename);
		if (null != playlistId)
			broadcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID",
	                                 playlistId);
		sendBroadcast(broadcastIntent);
	}
	
	
	
	
	
	
	// -------------------------------------------------------------------------
	// Status queries based on the stored status
	//-------------------------------------------------------------------------
	
	static boolean isExpanding(ContextWrapper cw) {
		// Like the two queries below, this reads the persisted status rather than the field, so it
		// works from any ContextWrapper and reflects only the last status written.
		return (PlaylistStatus.EXPANDING == readStatus(cw)); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return ( (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return ( (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING) );
	}
	
	

	
	// -------------------------------------------------------------------------
	// Construction, Destruction, and Handling
	//-------------------------------------------------------------------------
	
	public Radio124494_PlaylistManager() {
		// The simple class name names the worker thread; status starts as UNKNOWN so that it is
		// never null when broadcast.
		super(Radio124494_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While status is SAVING the loader field holds the save task, so that task is left to finish;
	 * otherwise a pending or running load is marked CANCELLED, and any pending or running
	 * expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		// if not saving, cancel a load that is underway
		if ( 
				(PlaylistStatus.SAVING != status) &&
				(null != loader) &&
				(loader.isPending() || loader.isRunning()) 
		   ) {
			loader.state = TaskState.CANCELLED;
		}
		// cancel an expansion that is underway
		if ( 
			 (null != expander) && 
			 (expander.isPending() || expander.isRunning())
		   )  {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (null != intent) {
			final String action = intent.getAction();
			// LOADING is stored first so that isLoadingOrExpanding reports true while the file is
			// read.
			if ("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
				// An absent MAX_AGE extra defaults to one day: 1000 × 60 × 60 × 24 = 86,400,000
				// ms; zero or less accepts any age.
				final long maxStaleTimespan = intent.getLongExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
															1000 /*millis*/ * 60 /*secs*/ * 60 /*mins*/ * 24 /*hrs*/ );
				if ( (null != filename) && (!"".equals(filename)) ) {
					// load and keep the playlist
					Playlist playlist = loadPlaylist(filename, maxStaleTimespan);
					// A cancel wins over any result, even a playlist that did load; a cancelled
					// expander left by an earlier EXPAND on this instance also takes this branch.
					if ( (cancelled) ||
							((null != loader) && (loader.isCancelled())) ||
							((null != expander) && (expander.isCancelled()))
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast so that a receiver
							// calling getCurrentPlaylist gets the new playlist; the stored status
							// stays FRESH.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
													 filename);
							sendBroadcast(broadcastIntent);
						}
						
					}
					else {
						// Reached when loadPlaylist returned null without a cancel; the status
						// extra carries the reason it stored, such as STALE or NOT_FOUND.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
												 filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if ("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion works on a local copy of the static reference, so a setCurrentPlaylist
				// call made meanwhile does not change what is expanded.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				if (null != current) {
					playlistId = current.getId();
					// Absent resource id extras default to 0; the four ids select the string
					// arrays of files, titles, descriptions and track types.
					final int filesResId = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
					// With no FILENAME extra, filename is null and !"".equals(null) is true, so
					// save follows the SAVE_AFTER_EXPANDING flag and savePlaylist then reports
					// ERROR_SAVING; only an empty filename turns saving off outright.
					final boolean save = !("".equals(filename))
									     &&
										 intent.getBooleanExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	                                                            false);
					// A CANCEL that arrived before this point is reported at once, and no builder
					// is created.
					if (cancelled) {
						expanded = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.getId());
					} else if (null != current) {
						final Resources resources = getResources();
						if (null != resources) {
							// Only the id, name, repeat mode and playlist mode come from the
							// current playlist; its tracks are not handed to the builder, so the
							// result holds the tracks read from the resources.
							expander = new PlaylistBuilder(current.getId(), current.getName());
							if (null != expander) {
								final String [] files = resources.getStringArray(filesResId);
								final String [] titles = resources.getStringArray(titlesResId);
								final String [] descriptions = resources.getStringArray(descriptionsResId);
								final String [] trackTypes = resources.getStringArray(trackTypesResId);
								// expand the playlist using the new values
								expanded = 
										expander
													.setRepeatMode(current.getRepeatMode())
													.setPlaylistMode(current.getPlaylistMode())
													.addTracks(files, 
															titles, 
															descriptions, 
															trackTypes)
											     .build();
							}
						}
					}
					
					// This also catches a cancel that landed while build() ran; the
					// CANCELLED_EXPANDING comparison stops a second error broadcast when the early
					// branch already sent one.
					if 	( (cancelled) || ((null != expander) && (expander.isCancelled()))) {
						if (PlaylistStatus.CANCELLED_EXPANDING != status) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else if (null != expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						// notify the activity via broadcast
						if (null != expanded) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before broadcasting so that
							// receivers reading getCurrentPlaylist see the expanded one.
							currentPlaylist = expanded; 
							broadcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID",
									                 expanded.getId());
							sendBroadcast(broadcastIntent);
						}
						
						// Saving runs in the same request after the EXPANDED broadcast and moves
						// the status on to SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						 }
					}
					else {
						// expanded is still null here when getResources() returned null or build()
						// produced nothing.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever the static playlist holds at this moment; savePlaylist reports
				// ERROR_SAVING if that is null.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.action.CANCEL".equals(action)) {
			    // cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
    	// effect at once instead of waiting behind the request that is running.
    	if ( (null != intent) && ("com.Garvalix.CoranRadio.Radio124494.PlaylistManager.action.CANCEL".equals(intent.getAction())) ) {
    		cancelled = true; // checked by onHandleIntent
    		if (null != loader) {
    			loader.state = TaskState.CANCELLED; // cancel loading
    		}
    		if (null != expander) {
    			expander.cancel(); // cancel expanding
    		}
    		// stopSelf leads to onDestroy, which repeats the loader and expander cancellation; the
    		// CANCEL intent is still handed to super, and onHandleIntent ignores it if it runs.
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

}
