/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, rebuilding
 * the current playlist from four string-array resources, and saving it, with each outcome sent
 * back as a broadcast. onHandleIntent picks the step from the intent action, while onStartCommand
 * catches CANCEL on the main thread before it is queued, so it can flag the store or builder that
 * onHandleIntent is busy with. Every status change goes through setStatus, which keeps it in a
 * field and also commits it to shared preferences, where the static helpers read it without a
 * service instance. The loaded or rebuilt playlist lives in a static field that EXPAND and SAVE
 * read, so a successful LOAD or a setCurrentPlaylist call must come before them.
 */
package com.Garvalix.CoranRadio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio124492_PlaylistManager extends IntentService
{
	private static final String USER_PREFS_NAME = "com.Garvalix.CoranRadio.Radio124492.PlaylistManager";
	private static final String USER_PREFS_STATUS = "STATUS";

	/**
	 * Request actions: LOAD, SAVE and EXPAND are handled in onHandleIntent, and CANCEL is acted on
	 * in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.Garvalix.CoranRadio.Radio124492.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.Garvalix.CoranRadio.Radio124492.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.Garvalix.CoranRadio.Radio124492.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.Garvalix.CoranRadio.Radio124492.PlaylistManager.action.EXPAND";

	/**
	 * Result actions, all sent with CATEGORY_DEFAULT; failures and cancellations use ACTION_ERROR
	 * with the status name in EXTRA_STATUS.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_ERROR = "com.Garvalix.CoranRadio.Radio124492.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RESOURCE_ID = "com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives any one service instance and is shared by all of them; it is written
	 * on LOAD success, EXPAND success and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistFile store = null;
	private volatile PlaylistBuilder expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a CANCEL reaches this instance every later LOAD or EXPAND it
	 * handles ends as cancelled; SAVE does not check it.
	 */
	private volatile boolean cancelled = false;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the playlist only when the file is read, neither cancelled nor failed, and young
	 * enough; otherwise it returns null with the reason left in status. For example, with
	 * maxAgeMilliSecs 86400000 and a timestamp 90000000 ms before now, the age is over the limit,
	 * so the result is STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
	{
		Playlist playlist = null;
        this.store = new PlaylistFile();
        
        if (this.store != null)
        {
			try
			{
				// The time is taken before the read, so the time spent loading does not count
				// towards the playlist's age.
				final long timeNow = System.currentTimeMillis();
				this.store.load(this, filename);
				
				// A cancelled header read returns null without touching the status, so it stays at
				// the caller's LOADING. A failed one sets ERROR_LOADING.
				if (!this.store.isCancelled() && !this.store.hasFailed())
				{
					final long pl_age = timeNow - this.store.timestamp;
					
					// A limit of zero or less turns off the age check. A negative age, meaning a
					// timestamp later than now, is treated as stale just like one past the limit.
					if ((maxAgeMilliSecs > 0) && ((pl_age < 0) || (pl_age > maxAgeMilliSecs)))
					{
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The full playlist is built only after the age check passes, so stale
						// files are never fully read.
						playlist = this.store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (this.store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of it and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		
		return playlist;
	}
	
	/**
	 * Reads the last committed status from preferences, so any ContextWrapper can ask about
	 * progress. It returns UNKNOWN when nothing has been stored yet. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Restore status value from user preferences
		final SharedPreferences prefs = ctx.getSharedPreferences(USER_PREFS_NAME, 0);
		
		if ((prefs != null) && prefs.contains(USER_PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(USER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Lets a caller provide the playlist that EXPAND and SAVE work on without first running a
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty file name, ending in SAVED and a
	 * PLAYLIST_SAVED broadcast. A null or empty argument, or an IOException, falls through to
	 * ERROR_SAVING and an error broadcast. The return inside the try is what keeps a success from
	 * reaching those failure lines.
	 */
	private void savePlaylist(final Playlist pl, final String filename)
	{
		if ((pl != null) && (filename != null) && !"".equals(filename))
		{
			// Set here as well because EXPAND calls this directly while the status is EXPANDED;
			// SAVING also stops onDestroy from cancelling the store during a save.
			setStatus(PlaylistStatus.SAVING);
	        // The store is replaced, so a later CANCEL marks this save's file object rather than
	        // an earlier load's.
	        this.store = new PlaylistFile(pl);
			
	        if (this.store != null)
	        {
				try
				{
					this.store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Signal the playlist has been saved to file.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					
					// Leave now
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
	        }
		}
		
		// Failure
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The file name may be null here, in which case the broadcast carries no file name extra.
		broadcastError(filename, null);
	}
	
	/**
	 * Mode 0 is MODE_PRIVATE. commit writes synchronously, so the new value can be read through
	 * readStatus once this returns, at the cost of blocking the worker thread.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		// Save status value to user preferences
		SharedPreferences prefs = getSharedPreferences(USER_PREFS_NAME, 0);
		
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(USER_PREFS_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reports whatever status is current, so callers set the failure status first. Null arguments
	 * leave their extras out of the broadcast.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// Signal an error has occurred.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These helpers check the committed preference, not the field, so they work without a service
	 * instance; a status such as LOADING stays stored until the next setStatus call.
	 */
	static boolean isExpanding(final ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx)
	{
		final PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * IntentService uses this name for its worker thread; the no-argument constructor is what the
	 * system calls to create the service.
	 */
	public Radio124492_PlaylistManager()
	{
		super("Radio124492_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Before the service is torn down, any pending or running file operation or build is marked
	 * cancelled, except during a save, which is left to finish. The store is cancelled by setting
	 * its state field, while the builder's cancel method is called.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel the playlist file operation in progress, unless it is a save.
		if ((this.status != PlaylistStatus.SAVING) && (this.store != null))
		{
			if (this.store.isPending() || this.store.isRunning())
			{
				this.store.state = TaskState.CANCELLED;
			}
		}
		
		// Cancel currently being expanded playlist.
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread when an intent arrives, even while onHandleIntent is busy, so CANCEL
	 * can reach the operation in progress. The intent is still passed to super, so CANCEL is also
	 * queued and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// Set the global cancelled flag
				this.cancelled = true;
				
				// Signal cancellation to object currently executing.
				if (this.store != null)
				{
					this.store.state = TaskState.CANCELLED;
				}
				
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				// Stop service
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the file name is checked, so a missing name still moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, or one day.
				final long maxAgeSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if ((filename != null) && !"".equals(filename))
				{
					// Even a finished load is thrown away below if a cancel arrived while it ran,
					// whatever status loadPlaylist set.
					final Playlist pl = loadPlaylist(filename, maxAgeSecs);
					
					// Discard the result if a cancellation request
					// has been received.
					if (!this.cancelled &&
						((this.store == null) || !this.store.isCancelled()) &&
						((this.expander == null) || !this.expander.isCancelled()))
					{
						if (pl != null)
						{
							if (pl != null)
							{
								// Signal the playlist has been loaded.
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only on success; a NOT_LOADED result
								// keeps the previous one.
								currentPlaylist = pl;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// Signal the playlist could not be loaded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// This replaces any status loadPlaylist left, even FRESH, so receivers see
						// the cancellation rather than the load result.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// No file name given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Load the currently selected playlist resource and complete.
				final Playlist pl = currentPlaylist;
				
				// The playlist is read once from the static field, so a LOAD running in another
				// instance cannot change it partway through.
				if (pl != null)
				{
					final String plId = pl.getId();
					
					// Each resource ID falls back to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0); 
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check because it is not equal to "", but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Do not perform the expansion if a cancellation request has been received.
					final Playlist expandedPlaylist;
					// Set by the early cancel branch so that the checks after the build do not
					// send a second error broadcast.
					boolean cancelReported = false;
					
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.getId());
						cancelReported = true;
						expandedPlaylist = null;
					}
					else if (pl != null)
					{
						final Resources r = getResources();
						
						if (r != null)
						{
							// The builder is stored in the field before building starts, so
							// onStartCommand or onDestroy can cancel it while the build runs.
							this.expander = new PlaylistBuilder(pl.getId(), pl.getName());
							
							if (this.expander != null)
							{
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								
								// The rebuilt playlist keeps the current playlist's id, name,
								// description and cover image, and takes its tracks from the four
								// arrays.
								expandedPlaylist = this.expander
									.setDescription(pl.getDescription())
									.setCoverImage(pl.getCoverImage())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
					
					// Check if the playlist expansion was cancelled
					if (!cancelReported && (this.expander != null) && this.expander.isCancelled())
					{
						// A cancelled build is reported as cancelled even if build returned a
						// playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							// Signal the playlist has been expanded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so a
							// receiver that calls getCurrentPlaylist gets the rebuilt one.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						
						// When set, the status then goes from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING, with a second broadcast for the save.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelReported)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				else
				{
					// No current playlist: the error broadcast carries neither a file name nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// With no current playlist, or no file name, savePlaylist ends in ERROR_SAVING and
				// an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
