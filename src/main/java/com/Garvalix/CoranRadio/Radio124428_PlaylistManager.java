/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and announces each outcome with a broadcast. Every step records a
 * PlaylistStatus both in the status field and under the STATUS key of a private SharedPreferences
 * file, so the static readStatus and is… helpers can report progress from any ContextWrapper
 * without holding the service. The static currentPlaylist is shared across calls: LOAD and EXPAND
 * replace it on success, EXPAND uses it as its template and SAVE writes it out, so EXPAND and SAVE
 * need an earlier LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand before queueing,
 * so it can flag and stop work the worker is still running.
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
 * An {@link IntentService} subclass to handle playlist management in a background thread
 * , and to broadcast any success and failure indications.
 */
public class Radio124428_PlaylistManager extends IntentService {

	/* Status of this manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/* Cached playlist */
	private static Playlist currentPlaylist;
	/* Object instance freeing threads to be cancelled and cleaned up */
	private volatile PlaylistFile playlistFile;
	/* Object instance freeing threads to be cancelled and cleaned up */
	private volatile PlaylistBuilder expander;
	/* Indicates if the playlist building task is to be canceled */
	private volatile boolean cancelled;


	/**
	 * Creates the service and names its worker thread.
	 */
	public Radio124428_PlaylistManager() {
		// The name given to super labels the single worker thread that handles every queued intent
		// in arrival order.
		super("Radio124428_PlaylistManager");
	}

	/**
	 * Returns the playlist that's currently in use.
	 * 
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// Reads the static field, so the value is shared by all instances and stays null until a
		// LOAD, an EXPAND or setCurrentPlaylist stores one.
		return currentPlaylist;
	}

	/**
	 * Loads the playlist from file. Returns null when the file is missing, unreadable
	 * or older than max_age_millis (a non-positive age accepts any file).
	 */
	private Playlist loadPlaylist(String filename, long max_age_millis) {
		Playlist playlist = null;
		long loadTimestamp, age;

		// The new PlaylistFile is kept in the field rather than a local so that onDestroy and a
		// CANCEL in onStartCommand can mark it cancelled while load runs.
		if ((playlistFile = new PlaylistFile()) != null) {
			try {
				// The clock is read before load, so the age below is measured from the start of
				// loading, not from when reading finished.
				loadTimestamp = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// When the load is cancelled or fails without throwing, null is returned and the
				// status is set to ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// Age is the load start minus the timestamp held by the loaded file; with the
					// default maximum of 86400000, a file stamped 5000 ms before the load has age
					// 5000 and is FRESH, while a timestamp later than the load start gives a
					// negative age that is STALE unless the maximum is zero or less.
					age = loadTimestamp - playlistFile.timestamp;
					if ((max_age_millis <= 0) ||
							(age >= 0 && age <= max_age_millis)) {
						// The Playlist is built from the file only on the fresh path, so a STALE
						// result returns null just like a failure.
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file is told apart from other read errors so receivers of
				// PLAYLIST_NOT_LOADED can see NOT_FOUND in the status extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the {@link Radio124428_PlaylistManager} status read from the {@link SharedPreferences}.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		// UNKNOWN is returned when nothing has been stored yet, for example before this service
		// has handled any intent.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences;

		// The preferences file name must match the one in setStatus, since that method is the only
		// writer of the STATUS key read here.
		sharedPreferences = contextWrapper.getSharedPreferences("com.Garvalix.CoranRadio.Radio124428.PlaylistManager", MODE_PRIVATE);
		// valueOf needs an exact enum constant name; setStatus stores only status.name(), so every
		// value written by this class parses.
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Lets callers install the template that a later EXPAND builds from and that SAVE writes,
		// without loading it from file first.
		Radio124428_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Saves the {@link Playlist} to file.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// Missing input ends as ERROR_SAVING with an error broadcast rather than an exception; the
		// filename extra is added only when the name is non-null.
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before writing so onDestroy leaves this file task running instead of
			// cancelling a half-written save.
			setStatus(PlaylistStatus.SAVING);

			if ((this.playlistFile = new PlaylistFile(currentPlaylist)) == null ) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver calling readStatus on
				// PLAYLIST_SAVED already sees the finished state.
				setStatus(PlaylistStatus.SAVED);
				// broadcast completion notice
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.Garvalix.CoranRadio.Radio124428.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Stores the status in the field, which broadcastError and onDestroy read, and in shared
	 * preferences, which readStatus reads; commit writes synchronously, so the value is persisted
	 * before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor sharedPreferencesEditor;

		this.status = status;
		sharedPreferences = getSharedPreferences("com.Garvalix.CoranRadio.Radio124428.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Sends one ERROR action for every failure kind; the kind is told by the STATUS extra taken
	 * from the status field, so callers must call setStatus first, as every call site here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistErrorIntent;
		// broadcast generic error notice
		playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction("com.Garvalix.CoranRadio.Radio124428.PlaylistManager.broadcast.ERROR");
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			playlistErrorIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			playlistErrorIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(playlistErrorIntent);
	}

	/**
	 * Indicates if the playlist builder is busy building a playlist.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than an instance field, so any component can ask
		// without a reference to the running service.
		return  readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Indicates if the playlist loader or builder is busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// The status is read once and that single value is compared twice, so both comparisons see
		// the same preferences read.
		PlaylistStatus Radio124428_PlaylistManager_status = readStatus(contextWrapper); 
		return Radio124428_PlaylistManager_status == PlaylistStatus.LOADING || Radio124428_PlaylistManager_status == PlaylistStatus.EXPANDING; 
	}
	/**
	 * Indicates if the playlist saver or builder  is busy.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// Same single-read pattern as isLoadingOrExpanding, but matching SAVING instead of
		// LOADING.
		PlaylistStatus Radio124428_PlaylistManager_status = readStatus(contextWrapper); 
		return Radio124428_PlaylistManager_status == PlaylistStatus.SAVING || Radio124428_PlaylistManager_status == PlaylistStatus.EXPANDING; 
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is spared so the file on disk is not cut short; a pending or running load
		// is marked cancelled instead.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = TaskState.CANCELLED;
		// The builder is cancelled only while pending or running, so a finished build is left as
		// it is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		// A null intent is skipped, and actions not matched by any branch below are ignored.
		if (intent != null) {
			action = intent.getAction();
			if ("com.Garvalix.CoranRadio.Radio124428.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load, including its failure paths, until one of them stores the final status.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
				// When the extra is absent the default maximum age applies; passing 0 or a
				// negative value makes loadPlaylist accept a file of any age.
				final long max_age_millis = intent.getLongExtra(
						"com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A null or empty name skips loading and reports ERROR_LOADING; the error
				// broadcast has no FILENAME extra when the name is null.
				if (filename != null && !"".equals(filename)) {
					/* -----------------------------------------------------------------------
					 * Load the playlist from file
					 --------------------------------------------------------------------------*/
					Playlist playlist = loadPlaylist(filename, max_age_millis);

					// check whether loading was cancelled meanwhile
					if (!cancelled && 
							(playlistFile == null || !playlistFile.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						// A playlist comes back only when loadPlaylist stored FRESH, so this path
						// replaces the shared playlist and the other path reports the stored
						// reason.
						if (playlist != null) {
							// update the active playlist
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.Garvalix.CoranRadio.Radio124428.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.Garvalix.CoranRadio.Radio124428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is NOT_FOUND, STALE or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						// Cancellation wins over the load result: even a playlist that loaded
						// fully is dropped and the shared playlist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.Garvalix.CoranRadio.Radio124428.PlaylistManager.action.EXPAND".equals(action)) {

				/* -----------------------------------------------------------------------
				 * Expand/build the playlist
				 --------------------------------------------------------------------------*/
				Intent playlistBuilderIntent;
				Resources resources;
				String[] files, titles, descriptions, objects;
				Playlist playlist, currentPlaylist;
				int filesResId, titlesResId, descriptionsResId, trackTypesResId;
				String filename, playlistId;
				boolean saveAfterExpanding;

				// EXPANDING is stored before any check, so isExpanding and the combined helpers
				// report true until a final status replaces it.
				setStatus(PlaylistStatus.EXPANDING);

				filesResId = 0; titlesResId = 0; descriptionsResId = 0; trackTypesResId = 0; filename = null;
				saveAfterExpanding = false;
				// The static playlist is copied into a local of the same name, so the rest of this
				// branch reads one template even if setCurrentPlaylist is called meanwhile.
				playlist = null; currentPlaylist = Radio124428_PlaylistManager.currentPlaylist; playlistId = null;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.getId();
					// All four resource ids default to 0, so a caller must supply each one; the
					// string arrays read from them become the new tracks.
					filesResId = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
					// The save flag is read whenever the name is not the empty string, which
					// includes a null name; then EXPAND with SAVE_AFTER_EXPANDING true and no
					// FILENAME ends EXPANDED and then ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A CANCEL received before building starts ends the request here without
					// creating a builder.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					} else {
						if (currentPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								// The builder goes into the field so onStartCommand and onDestroy
								// can cancel it during the build; it starts with the template's id
								// and name.
								expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
								if (expander != null) {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									objects = resources.getStringArray(trackTypesResId);
									// The new playlist takes the template's id, name and source,
									// and gets tracks added from the four arrays.
									playlist = expander.
											setSource(currentPlaylist.getSource()).
											addTracks(files, titles, descriptions, objects).
											build();
								}
							}
						}
					}

					// The builder's own cancel flag is checked first, so a build cancelled part
					// way reports CANCELLED_EXPANDING even if build returned a playlist.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// EXPANDED is stored before the optional save, so a later save failure
						// overwrites it with ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast completion notice
						if (playlist != null) {
							playlistBuilderIntent = new Intent();
							playlistBuilderIntent.setAction("com.Garvalix.CoranRadio.Radio124428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistBuilderIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared template before the
							// broadcast is sent, so a receiver reading getCurrentPlaylist on
							// PLAYLIST_EXPANDED gets the new one.
							Radio124428_PlaylistManager.currentPlaylist = playlist;
							playlistBuilderIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(playlistBuilderIntent);
						}

						// save the expanded playlist if option is set
						if (saveAfterExpanding) {
							// Saving runs on this same worker thread before the next queued
							// intent, using the filename given with EXPAND.
							savePlaylist(playlist, filename);
						}
					} else {
						// Reached when no playlist was built and the builder was not cancelled,
						// for example when getResources returned null or build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a template there is nothing to expand, so the error carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Garvalix.CoranRadio.Radio124428.PlaylistManager.action.SAVE".equals(action)) {

				// SAVING is stored at once so isSavingOrExpanding reports true from the start of
				// this request.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
				// Writes the shared static playlist, which is null until a LOAD, an EXPAND or
				// setCurrentPlaylist supplies one; savePlaylist turns null into ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if ("com.Garvalix.CoranRadio.Radio124428.PlaylistManager.action.CANCEL".equals(action)) {

				// currently unused

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			// CANCEL is handled here, before queueing, because onHandleIntent runs intents one by
			// one and would only reach this one after the current task ends.
			if ("com.Garvalix.CoranRadio.Radio124428.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag stays set for the rest of this instance, so any later LOAD or EXPAND it
				// handles also ends as cancelled.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = TaskState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Passing the intent to super keeps the IntentService behaviour of queueing each started
		// intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
