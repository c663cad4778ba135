/*
 * Handles playlist requests sequentially on the IntentService worker thread and broadcasts the
 * outcome of each under actions carrying the Radio124483 prefix. LOAD reads a manifest file into
 * the static currentPlaylist, EXPAND rebuilds that playlist with tracks from string-array
 * resources, and SAVE writes it back to a file. Each step writes a PlaylistStatus both to the
 * status field and to a private SharedPreferences file, which the static getStatus and is...
 * helpers read without a service reference. Cancel intents are intercepted in onStartCommand on
 * the main thread, where they set the cancelled flag and mark the live PlaylistFile or
 * PlaylistBuilder.
 */
package com.Garvalix.CoranRadio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one intent at a time, so within this service only one
 * load, expand or save is ever in progress.
 */
public class Radio124483_PlaylistManager extends IntentService
{
	// Set by a cancel request; checked before results are broadcast.
	private volatile boolean cancelled;
	/**
	 * Builder of the active expansion, held in a field so that main-thread code in onStartCommand
	 * and onDestroy can cancel it mid-build.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Holds the PlaylistFile of the latest load or save so a cancel can set its state field to
	 * CANCELLED from another thread.
	 */
	private volatile PlaylistFile playlistCache;
	/**
	 * Read by broadcastError and the PLAYLIST_NOT_LOADED broadcast, so every path calls setStatus
	 * before it reports.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared across requests and with getCurrentPlaylist and setCurrentPlaylist callers. EXPAND
	 * and SAVE fail with an error broadcast while it is null.
	 */
	private static Playlist currentPlaylist;
	
	public Radio124483_PlaylistManager()
	{
		super("Radio124483_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null on failure, cancel, missing file or staleness, and the status left behind says
	 * which. A plain cancel leaves LOADING in place for onHandleIntent to turn into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist _playlist = null;
		
		playlistCache = new PlaylistFile();
		
		if ( playlistCache != null )
		{	
			try
			{
				final long current_time_millis = System.currentTimeMillis();
				
				// Load the contents of the playlist file.
				playlistCache.load(this, filename);
				
				// When the read both failed and was cancelled, ERROR_LOADING is set here, but
				// onHandleIntent later overwrites it with CANCELLED_LOADING because the cache
				// reports cancelled.
				if ( playlistCache.isCancelled() || playlistCache.hasFailed() )
				{
					// Cancelled or failed: no playlist is returned.
					if ( playlistCache.hasFailed() )
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					/*
					 * Check the age of the cached playlist manifest to see
					 * if it is stale. A negative age also counts as stale.
					 */
					long _age = current_time_millis - playlistCache.timestamp;
					
					// With maxAge 86400000, a file aged 7200000 ms is within the limit and becomes
					// FRESH, while one aged 100000000 ms is STALE. Zero or a negative maxAge skips
					// the check, and a future timestamp gives a negative age that counts as STALE.
					if ( maxAge > 0 && ( _age < 0 || _age > maxAge ) )
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Create a playlist instance from the playlist file.
						_playlist = playlistCache.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch ( FileNotFoundException error )
			{
				// NOT_FOUND is kept apart from ERROR_LOADING so receivers can tell a missing
				// manifest from a broken one.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch ( IOException error )
			{
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return _playlist;
	}
	
	/**
	 * Returns UNKNOWN until setStatus first stores a value. A stored string that is no
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		SharedPreferences _prefs = context.getSharedPreferences("com.Garvalix.CoranRadio.Radio124483.PlaylistManager",
		                                                        Context.MODE_PRIVATE);
		if ( _prefs != null && _prefs.contains("STATUS") )
		{
			_status = PlaylistStatus.valueOf(_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return _status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename, ending with SAVED and a
	 * PLAYLIST_SAVED broadcast. Invalid input and IOException both end in ERROR_SAVING plus an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ( playlist != null && filename != null && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			playlistCache = new PlaylistFile(playlist);
			
			if ( playlistCache != null )
			{
				try
				{
					// Save the cached playlist file.
					playlistCache.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast a serialization receipt.
					Intent receipt = new Intent();
					receipt.setAction("com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_SAVED");
					receipt.addCategory(Intent.CATEGORY_DEFAULT);
					receipt.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(receipt);
					
					return;
				}
				catch ( IOException error )
				{
					error.printStackTrace();
				}
			}
			else
				return;
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		// A null filename is allowed here, and the error broadcast then carries no FILENAME extra.
		broadcastError(filename, null);
	}
	
	/**
	 * Persisting with commit rather than a deferred write means getStatus in another component
	 * reads the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences _prefs = getSharedPreferences("com.Garvalix.CoranRadio.Radio124483.PlaylistManager",
		                                                Context.MODE_PRIVATE);
		
		if ( _prefs != null )
		{
			SharedPreferences.Editor _prefs_editor = _prefs.edit();
			
			if ( _prefs_editor != null )
			{
				_prefs_editor.putString("STATUS", status.name());
				_prefs_editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the field, so the caller must already have set the final
	 * status. Null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent error = new Intent();
		error.setAction("com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", status.name());
		
		if ( filename != null )
			error.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
		
		if ( playlist_id != null )
			error.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		
		sendBroadcast(error);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return ( getStatus(context) == PlaylistStatus.EXPANDING );
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Reached after a cancel's stopSelf and when IntentService finishes its queue. Any running
	 * builder is cancelled, whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish.
		if ( status != PlaylistStatus.SAVING && 
		     playlistCache != null && ( playlistCache.isPending() || 
		                                playlistCache.isRunning() ) )
		{
			playlistCache.state = TaskState.CANCELLED;
		}
		
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			if ( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.action.LOAD".equals(action) )
			{
				// LOADING is stored before the read so pollers see it during the work. MAX_AGE
				// falls back to 86400000 ms when the extra is absent.
				setStatus(PlaylistStatus.LOADING);
				final String manifest_file_name = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
				final long maximum_age_of_manifest_file = intent.getLongExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				
				if ( manifest_file_name != null && !"".equals(manifest_file_name) )
				{
					playlist = loadPlaylist(manifest_file_name, 
					                        maximum_age_of_manifest_file);
					// Double-check for cancellation requests prior to broadcasting.
					if ( !cancelled && 
					     ( playlistCache == null || 
					       !playlistCache.isCancelled() ) && 
					     ( expander == null || 
					       !expander.isCancelled() ) ) 
					{
						// The STATUS extra tells receivers why nothing loaded, for instance
						// NOT_FOUND or STALE.
						if ( playlist == null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", manifest_file_name);
							sendBroadcast(broadcast);
						}
						else if ( playlist != null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before broadcasting, so a receiver that calls
							// getCurrentPlaylist gets this playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", manifest_file_name);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// A cancel during the read discards the result and leaves currentPlaylist
						// as it was.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(manifest_file_name, null);
					}
				}
				else
				{
					// An absent or empty FILENAME is rejected before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(manifest_file_name, null);
				}
			}
			else if ( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.action.EXPAND".equals(action) )
			{
				// The rebuilt playlist keeps the id, name and description of the current one and
				// takes its tracks from four resource arrays named by extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				if ( playlist != null )
				{
					final String playlist_id = playlist.getId();
					// If the extra is missing, the id is 0, and getStringArray then throws
					// Resources.NotFoundException.
					final int files_res_id = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String manifest_file_name = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
					// A null FILENAME passes the empty-string test, so with the flag set the later
					// save is attempted and fails with ERROR_SAVING.
					final boolean should_save_the_manifest_after_expanding_the_playlist = 
						( ( !"".equals(manifest_file_name) ) && 
						  ( intent.getBooleanExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ) );
					
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						// Leaving here after the cancel report means none of the result branches
						// below run.
						return;
					}
					else if ( playlist != null )
					{
						Resources resources = getResources();
						
						if ( resources != null )
						{
							// Assigned before the build starts so onStartCommand can cancel it
							// during addTracks and build.
							expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
							
							if ( expander != null )
							{
								playlist = expander.setDescription(playlist.getDescription()).
								                    addTracks(resources.getStringArray(files_res_id), 
								                              resources.getStringArray(titles_res_id), 
								                              resources.getStringArray(descriptions_res_id), 
								                              resources.getStringArray(track_types_res_id)).build();
							}
							else
								playlist = null;
						}
						else
							playlist = null;
					}
					
					// A cancel delivered to the builder mid-build takes precedence over any
					// playlist build returned.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if ( playlist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if ( playlist != null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.Garvalix.CoranRadio.Radio124483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Updating currentPlaylist first makes later SAVE and EXPAND requests
							// use the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(broadcast);
						}
						
						if ( should_save_the_manifest_after_expanding_the_playlist )
						{
							// Runs after the EXPANDED broadcast, so receivers see that before
							// PLAYLIST_SAVED or a save error.
							savePlaylist(playlist, manifest_file_name);
						}
					}
					else
					{
						// Reached when the resources or the builder were unavailable and playlist
						// was cleared.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to report.
					broadcastError(null, null);
				}
			}
			else if ( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.action.SAVE".equals(action) )
			{
				// savePlaylist sets SAVING too, but setting it here marks the request even when
				// savePlaylist rejects its arguments.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME"));
			}
			else if ( "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.action.CANCEL".equals(action) )
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so the cancel reaches a running request
		// immediately instead of queueing behind it.
		if ( intent != null && "com.Garvalix.CoranRadio.Radio124483.PlaylistManager.action.CANCEL".equals(intent.getAction()) )
		{
			cancelled = true;
			
			if ( playlistCache != null )
				playlistCache.state = TaskState.CANCELLED;
			
			if ( expander != null )
				expander.cancel();
			
			// stopSelf leads to onDestroy, which cancels any builder still pending or running.
			stopSelf();
		}
		
		// The CANCEL intent is still handed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
