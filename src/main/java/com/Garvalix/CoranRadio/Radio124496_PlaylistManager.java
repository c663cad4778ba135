/*
 * Runs playlist jobs one at a time on the IntentService worker thread. There are three jobs:
 * loading a playlist from a file, expanding the current playlist with tracks from string-array
 * resources, and saving it back to a file. Each step is written to a private SharedPreferences
 * file through setStatus, so other components can poll it with the static readStatus helpers.
 * Results go out as broadcasts. The loaded or expanded playlist is held in a static field that
 * EXPAND and SAVE later read. onStartCommand handles a CANCEL intent on the main thread by
 * flagging the running file task or builder, which the worker checks after each step.
 */
package com.Garvalix.CoranRadio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio124496_PlaylistManager extends IntentService {
	/**
	 * Written only through setStatus, so this field and the stored preference stay equal. It is
	 * volatile because onDestroy and onStartCommand read it on the main thread while the worker
	 * thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file task of the latest load or save and is replaced on each call. It is kept in a
	 * field so that CANCEL and onDestroy can mark it cancelled from the main thread.
	 */
	private volatile PlaylistFile storage;
	/**
	 * Holds the builder of the latest expand, kept in a field so a CANCEL can reach it while it is
	 * building.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never cleared by this class, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by every instance of the service. It is replaced only after a
	 * successful load or expand, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio124496_PlaylistManager() {
		super("Radio124496_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Do not cancel if we are saving
		if(status != PlaylistStatus.SAVING) {
			if(storage != null && 
					(storage.isRunning() || storage.isPending())) {
				storage.state = TaskState.CANCELLED;
			}
		}
		
		// Unlike the file task, the builder is cancelled even while the status is SAVING.
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void setStatus(PlaylistStatus status) {
		// Updates the field first, so a broadcast sent right after this call carries the new
		// status name.
		this.status = status;
		
		// Save current status to preferences
		SharedPreferences prefs = 
				getSharedPreferences("com.Garvalix.CoranRadio.Radio124496.PlaylistManager", 
						MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously and blocks the worker, so readStatus in another
				// component sees the new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has ever been stored. The stored string is parsed with
		// valueOf, so it must be the exact name of a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read status from preferences
		SharedPreferences prefs = 
				context.getSharedPreferences("com.Garvalix.CoranRadio.Radio124496.PlaylistManager", 
						MODE_PRIVATE);
		
		if(prefs != null  && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Checks the stored status to see if the playlist is being expanded.
	 * 
	 * @return true if playlist is still being expanded; false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks the stored status to see if the playlist is being saved or expanded.
	 * 
	 * @return true if playlist is still being saved or expanded; false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Load a playlist
	// playlistMaxAge: in milliseconds; 0 means no maximum age
	private Playlist loadPlaylist(String filename, long playlistMaxAge) {
		// Stored in the field before load starts, so a CANCEL that arrives during the read can
		// flag this task.
		storage = new PlaylistFile();
		
		Playlist playlist = null;
		
		if(storage != null) {
			try {
				// Taken before the read, so time spent loading does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				
				storage.load(this, filename);
				
				// If we were cancelled
				if(storage.isCancelled() ||
						// Or nothing was loaded
						storage.hasFailed()) {
					// Playlist was not loaded
					playlist = null;
					
					// A cancelled load leaves the status at LOADING here; onHandleIntent then
					// changes it to CANCELLED_LOADING.
					if(!storage.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// If max. file age was provided
					if(playlistMaxAge > 0) {
						// Example: with a max age of 86400000 and a file stamped 90000000 ms
						// before the read, the age 90000000 exceeds the max, so the result is null
						// and STALE. A timestamp in the future gives a negative age and is also
						// STALE.
						long playlistAge = currentTime - storage.timestamp;
						
						// If playlist age could not be determined 
						// Or playlist is too old
						if(playlistAge < 0 ||
								playlistAge > playlistMaxAge) {
							playlist = null;					
							
							setStatus(PlaylistStatus.STALE);
						}
						else {
							// Valid playlist
							playlist = storage.getPlaylist(this);
							
							setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						// Valid playlist
						playlist = storage.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}	
	
	// Save the playlist;
	// Broadcast an error intent if not possible
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the write so that onDestroy leaves the file task running.
			setStatus(PlaylistStatus.SAVING);
			
			storage = new PlaylistFile(playlist);
			
			if(storage == null) {
				return;
			}
			
			try {
				storage.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);	
									
				Intent intent = new Intent();
				intent.setAction("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(intent);
				
				return;
			} catch (IOException ex) {ex.printStackTrace();}
		}
		
		// Error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached from invalid arguments or from an IOException during the write.
		broadcastError(filename, null);
	}

	// Broadcast an error with the current status
	private void broadcastError(String filename, String playlistId) {
		// The status name is always attached. The filename and playlist id are added only when
		// they are non-null.
		Intent intent = new Intent();
		intent.setAction("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null) {
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistId != null) {
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is still busy instead of waiting behind the running job.
		if(intent != null) {
			String action = intent.getAction();
			
			if("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if(storage != null) {
					storage.state = TaskState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is passed on and queued for onHandleIntent; the CANCEL
		// branch there does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;				
		Playlist playlist = null;
		
		if(intent != null) {
			final String action = intent.getAction();
			
			if("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
				// When the extra is absent the max age is 86400000 ms, which is 24 hours. An
				// explicit 0 disables the age check in loadPlaylist.
				long maxAge = intent.getLongExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
								
				if(filename != null && !"".equals(filename)) {
					// After the load, the service-wide flag, the file task and the builder are all
					// checked for cancellation before any success is reported.
					playlist = loadPlaylist(filename, maxAge);
					
					// Load playlist or cancel and broadcast
					if(cancelled || 
							(storage != null && storage.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// Cancel and broadcast
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null && playlist != null) {
						Intent bIntent = new Intent();
						bIntent.setAction("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static playlist is published before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						
						bIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
						
						this.sendBroadcast(bIntent);
					}
					else {
						// If the file reported a failure without throwing, status is ERROR_LOADING
						// at this point.
						Intent bIntent = new Intent();
						bIntent.setAction("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is NOT_FOUND, STALE or ERROR_LOADING, as set inside
						// loadPlaylist.
						bIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", status.name());
						bIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(bIntent);
					}
				}
				else {
					// Error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local snapshot of the static field, so a concurrent setCurrentPlaylist
				// cannot change the playlist partway through the expand.
				Playlist currentPlaylist = Radio124496_PlaylistManager.currentPlaylist;
				if(currentPlaylist != null) {
					// Used in case of an error
					String playlistId = currentPlaylist.getId();
					
					int filesResId = 
							intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = 
							intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = 
							intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = 
							intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
					// Saving is skipped for an empty filename. A null filename passes this check,
					// but savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if(cancelled) {
						// Broadcast playlist not expanded; leave playlist unchanged
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, currentPlaylist.getId());
					}
					else if(currentPlaylist != null) {
						// Expand currently playing playlist
						Resources res = getResources();
						if(res != null) {
							playlist = null;
							
							// Assigned to the field before the arrays are added, so a CANCEL
							// arriving during the build can call expander.cancel.
							expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The new playlist keeps the current id and name from the
								// constructor, plus its description and cover. The four arrays are
								// handed to addTracks together.
								playlist = expander.
												setDescription(currentPlaylist.getDescription()).
												setCoverImage(currentPlaylist.getCoverImage()).
												addTracks(files, titles, descriptions, trackTypes).
												build();
							}
						}
					}
					
					// Handle cancellation
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already broadcast above
					}
					else if(expander != null && expander.isCancelled() == true) {
						// Cancel and broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Reports the id captured before the build, since the expanded playlist
						// may be null at this point.
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						// Expanded
						setStatus(PlaylistStatus.EXPANDED);
						
						if(playlist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The static playlist is replaced only on success. A failed or
							// cancelled expand leaves the previous playlist in place.
							Radio124496_PlaylistManager.currentPlaylist = playlist;
							
							bIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							
							this.sendBroadcast(bIntent);
						}
						
						// Save?
						if(saveAfterExpanding) {
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING, and a second broadcast
							// follows.
							savePlaylist(playlist, filename);
						}
					}
					else {
						// Not expanded
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Not expanded because no playlist is loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME"));
			}
			else if("com.Garvalix.CoranRadio.Radio124496.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
