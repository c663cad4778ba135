/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the full playlist in a static field shared by the whole process and reports each
 * outcome as a broadcast. LOAD reads a file through PlaylistFile and caches the list only if it is
 * fresh enough. EXPAND rebuilds the cached list with tracks from four string-array resources
 * through PlaylistBuilder and can then save it, while SAVE writes the cached list to a file. Every
 * status change is also stored in private SharedPreferences for the static status helpers, and a
 * CANCEL intent is caught in onStartCommand on the main thread, where it flags the running file
 * store and builder.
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

public class Radio124437_PlaylistManager extends IntentService {

	// cached full playlist
	private static Playlist currentPlaylist;


	// private fields

	private volatile PlaylistFile fileStore;
	/**
	 * Set by each EXPAND run and kept afterwards, so the cancel checks in LOAD, onDestroy and
	 * onStartCommand may see a builder left from an earlier request.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker; the shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read this field, while
	 * other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	// constructor

	public Radio124437_PlaylistManager() {
		// The name labels the worker thread that IntentService creates for onHandleIntent.
		super("Radio124437_PlaylistManager");
	}


	// static accessors

	static Playlist getCurrentPlaylist() {
		return Radio124437_PlaylistManager.currentPlaylist;
	}

	/**
	 * Lets other components replace the cached list that EXPAND and SAVE read; the cache lives
	 * only in memory and is not persisted.
	 */
	static void setCurrentPlaylist(Playlist list) {
		Radio124437_PlaylistManager.currentPlaylist = list;
	}


	// read status from shared prefs

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = ctx.getSharedPreferences("com.Garvalix.CoranRadio.Radio124437.PlaylistManager", Context.MODE_PRIVATE);
		if (pref!=null && pref.contains("STATUS")) {
			// Stays UNKNOWN until something is stored. Only setStatus writes this key, always as
			// status.name(), so valueOf maps it back to the same constant.
			result = PlaylistStatus.valueOf(pref.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}


	// load and save

	// returns null on error

	private Playlist loadPlaylist(String filename, long mxAge) {
		// The list is non-null only when the file loads and is within the age limit; the other
		// paths leave null and mostly record the reason in status, such as STALE, NOT_FOUND or
		// ERROR_LOADING.
		Playlist list = null;

		this.fileStore = new PlaylistFile();
		if (this.fileStore!=null) {
			try {
				// current time
				long now = System.currentTimeMillis();

				// now is taken before load, so the age is measured from when the request started
				// rather than after a slow read.
				this.fileStore.load(this, filename);
				// A failed store sets ERROR_LOADING. A busy or done store returns null without
				// setting a status, so the caller's LOADING stays and goes out with the not-loaded broadcast.
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					// nothing to read
					if (fileStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - fileStore.timestamp;
					// An mxAge of zero or less turns the age check off, and a timestamp later than
					// now gives a negative age, which counts as stale. Example: now 10000,
					// timestamp 4000 and mxAge 5000 give an age of 6000, so the result is STALE
					// and a null list.
					if (mxAge<=0 || (age>=0 && age<=mxAge)) {
						list = this.fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// A stale file is never parsed; the caller then broadcasts
						// PLAYLIST_NOT_LOADED with STALE in the STATUS extra.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return list;
	}


	// save playlist

	private void savePlaylist(Playlist list, String filename) {
		// No cached list or a null or empty filename fails at once, with ERROR_SAVING and an error
		// broadcast that carries the filename when there is one.
		if (list==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}

		// Set here too because EXPAND calls this method without passing through the SAVE branch;
		// onDestroy reads SAVING to leave the file store alone.
		setStatus(PlaylistStatus.SAVING);

		// The field now holds the saving store, and this is the store that a CANCEL or onDestroy
		// will see from here on.
		this.fileStore = new PlaylistFile(list);
		if (this.fileStore==null) {
			return;
		}
		try {
			this.fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// broadcast, we have saved the file
			final Intent bcastIntent = new Intent();
			bcastIntent.setAction("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(bcastIntent);
			return;
		}
		catch (final IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, since a successful save has already returned above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	// write status in shared prefs

	private void setStatus(PlaylistStatus status) {
		// The field is updated first for this service's broadcasts. commit writes synchronously on
		// the worker, so readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences pref = this.getSharedPreferences("com.Garvalix.CoranRadio.Radio124437.PlaylistManager", Context.MODE_PRIVATE);
		if(pref!=null) {
			SharedPreferences.Editor edit = pref.edit();
			if(edit!=null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}


	// status

	private void broadcastError(String filename, String playlistId) {
		// Every failure and cancel uses this one action, and receivers tell them apart by the
		// STATUS extra, which is this.status at send time; callers must therefore call setStatus
		// first. FILENAME and PLAYLIST_ID are added only when non-null.
		final Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", this.status.name());
		if (filename!=null) {
			bcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId!=null) {
			bcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bcastIntent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		// These helpers read the persisted status rather than the field, so any component holding
		// a context can poll it.
		return readStatus(ctx)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}


	// lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// cancel running process here (loading, expanding)

	@Override
	public void onDestroy() {
		// A store is not flagged while status is SAVING, so a file write in progress is not
		// interrupted; a load is stopped by setting the store's state directly.
		if (this.status!=PlaylistStatus.SAVING && this.fileStore!=null) {
			if (this.fileStore.isRunning() || this.fileStore.isPending()) {
				this.fileStore.state = TaskState.CANCELLED;
			}
		}
		// Only a running or pending builder is cancelled, so a finished builder from an earlier
		// EXPAND is left untouched.
		if (this.expander!=null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}


	// execution - runs in a threaded worker

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker one intent at a time, so LOAD, EXPAND and SAVE never
		// overlap within this service; a null intent or an unknown action does nothing.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.action.LOAD".equals(action)) {
				// set busy
				setStatus(PlaylistStatus.LOADING);

				// get basic options and config
				final String filename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 × 60 × 60 × 1000, one day; zero or less
				// turns the age check in loadPlaylist off.
				long mxAge = intent.getLongExtra(
						"com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
				);

				// no filename should be an error, most likely in the caller app
				if (filename==null || "".equals(filename)) {
					// Status goes from LOADING straight to ERROR_LOADING, and no file access is
					// attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
				}


				// load from file
				Playlist list = loadPlaylist(filename, mxAge);

				// we might be cancelled: check cancelled flag, file store and expander
				if (this.cancelled || (this.fileStore!=null && this.fileStore.isCancelled()) || (this.expander!=null && this.expander.isCancelled())) {
					// A cancel wins even when the load produced a list: that list is dropped and
					// currentPlaylist keeps its previous value. The expander tested here may be
					// one left by an earlier EXPAND.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (list!=null) {
					// broadcast, the loaded data is the boss
					if (list!=null) {
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is replaced before the broadcast is sent, so receivers calling
						// getCurrentPlaylist see the new list.
						Radio124437_PlaylistManager.currentPlaylist = list;
						bcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcastIntent);
					}
				} else {
					// broadcast, anyway...
					{
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries whatever loadPlaylist last recorded, for example STALE or
						// NOT_FOUND.
						bcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", this.status.name());
						bcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcastIntent);
					}
				}
			} else if ("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.action.EXPAND".equals(action)) {
				// set busy
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a list already cached by LOAD or setCurrentPlaylist; without one it
				// reports ERROR_EXPANDING with neither a filename nor an id.
				Playlist list = Radio124437_PlaylistManager.currentPlaylist;

				// exit if source list is not there
				if (list==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// cache playlist id
				final String playlistId = list.getId();

				// get basic options and config
				final int filesRes = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", 0);
				// All four array IDs are needed. A missing extra leaves 0, and getStringArray then
				// throws Resources.NotFoundException, which this method does not catch.
				final int titlesRes = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descrRes = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesRes = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so resave can be true and savePlaylist then
				// reports ERROR_SAVING after the expanded broadcast.
				final boolean resave = !"".equals(filename) && intent.getBooleanExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

				// build playlist from resources
				Playlist result = null;

				// abort now if cancelled
				if (this.cancelled) {
					// A cancel that arrived before the build skips the resources entirely and
					// returns.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, list.getId());
					return;
				} else {
					if (list!=null) {
						// get resources
						final Resources res = getResources();
						if (res != null) {
							// create expander to expand from playlist values and string array resources
							expander = new PlaylistBuilder(list.getId(),list.getName());
							if (expander!=null) {
								String[] files = res.getStringArray(filesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descriptions = res.getStringArray(descrRes);
								String[] types = res.getStringArray(typesRes);
								// The new list takes its id, name and description from the cached
								// list and its tracks from the four arrays.
								result = expander
										.setDescription(list.getDescription())
										.addTracks(files, titles, descriptions, types)
										.build();
							}
						}
					}
				}

				// status and broadcast
				if (expander!=null && expander.isCancelled()) {
					// This is checked before result, so a builder cancelled midway reports a
					// cancel even if build still returned a list, and the cache is left as it was.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// broadcast, the expanded list is master
					if (result!=null) {
						final Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded list replaces the cache before the broadcast, so the save
						// below and any later SAVE write this version.
						Radio124437_PlaylistManager.currentPlaylist = result;
						bcastIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", result.getId());
						sendBroadcast(bcastIntent);
					}

					// save if needed -- no checks - handled in savePlaylist function
					if (resave) {
						// The save runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						savePlaylist(result, filename);
					}
				} else {
					// Reached when build returned null or getResources gave nothing.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.action.SAVE".equals(action)) {
				// set busy
				setStatus(PlaylistStatus.SAVING);

				// no checks here, just load the source from memory
				Playlist list = Radio124437_PlaylistManager.currentPlaylist;

				// checks and save
				savePlaylist(list, intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME"));
			} else if ("com.Garvalix.CoranRadio.Radio124437.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel is handled in onStartCommand
			}
		}
	}


	// intercept cancel start command here

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, not the worker, so a CANCEL takes effect while a LOAD or EXPAND
		// is still busy in onHandleIntent.
		if (   intent!=null
				&& "com.Garvalix.CoranRadio.Radio124437.PlaylistManager.action.CANCEL".equals(intent.getAction())
				) {
			this.cancelled = true;

			if (this.fileStore!=null) {
				// interrupt file store asap
				this.fileStore.state = TaskState.CANCELLED;
			}
			if (this.expander!=null) {
				// interrupt expander
				this.expander.cancel();
			}

			// stopSelf asks the system to stop the service, which leads to onDestroy. The intent
			// still goes to super and is queued for the worker, where the CANCEL branch does
			// nothing.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
