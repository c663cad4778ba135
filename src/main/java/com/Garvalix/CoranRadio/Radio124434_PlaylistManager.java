/*
 * Loads, expands and saves a single shared playlist on a background worker. Each job arrives as an
 * Intent action (LOAD, EXPAND, SAVE or CANCEL) and ends in a broadcast. After LOAD or EXPAND, the
 * resulting playlist is kept in a static field that later EXPAND and SAVE jobs use as their
 * source. Every status change is written to private preferences, so other components can poll it
 * through the static is* helpers. CANCEL is caught in onStartCommand on the main thread, so it can
 * flag running tasks while the worker is still busy.
 */
package com.Garvalix.CoranRadio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @see android.app.IntentService
 */
public class Radio124434_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile;
	 * nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the most recent load or save task so that onStartCommand and onDestroy can mark it
	 * CANCELLED from another thread.
	 */
	private volatile PlaylistFile playlistFile;

	private volatile PlaylistBuilder playlistExpander;

	/**
	 * In-memory copy of the last setStatus value; broadcastError and the NOT_LOADED broadcast take
	 * their STATUS extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio124434_PlaylistManager() {
      super("Radio124434_PlaylistManager");
   }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loads and is young enough; otherwise it returns null
	 * with status NOT_FOUND, STALE or ERROR_LOADING. A load cancelled without failing leaves the
	 * status unchanged. For example, with maxAge 86,400,000 a file saved 2 h ago has age 7,200,000
	 * and is FRESH, while one saved 25 h ago is STALE. A timestamp in the future gives a negative
	 * age and also counts as STALE. A maxAge of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new PlaylistFile();

		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent reading the file is not added to the file's
				// age.
				long nowTime = System.currentTimeMillis();
				playlistFile.load(Radio124434_PlaylistManager.this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long savedAge = nowTime - playlistFile.timestamp;
					if (maxAgeMillis <= 0L || (savedAge >= 0L && savedAge <= maxAgeMillis)) {
						playlist = playlistFile.getPlaylist(Radio124434_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistFile.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers outside the service
	 * see the last committed state; with no stored key it returns UNKNOWN. valueOf throws if the
	 * stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.Garvalix.CoranRadio.Radio124434.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name skips straight to ERROR_SAVING. An IOException
	 * during the write falls through to the same error path. Only a completed write reaches SAVED
	 * and the PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", ((fileName != null) ? fileName : ""));
					sendBroadcast(intent);
					return;
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates the field and commits synchronously, so the readStatus helpers see the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.Radio124434.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so callers must call setStatus before this to report the right
	 * state.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A task in SAVING is left to finish; any other pending or running load, and any running
	 * build, is flagged as cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = TaskState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * IntentService runs these jobs one at a time on its worker thread; an unknown or null action
	 * does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();

			if ("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = workIntent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
				// Without the extra, a saved file older than one day is treated as stale.
				long maxAge = workIntent.getLongExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Checked after the load returns, because onStartCommand can set these flags
					// while loadPlaylist is running.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
									((fileName != null) ? fileName : ""));
							sendBroadcast(intent);
						}
					} else {
						Intent intent = new Intent();
						intent.setAction("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
								((fileName != null) ? fileName : ""));
						sendBroadcast(intent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.action.EXPAND".equals(action)) {
				// With no current playlist to expand, the outer else reports ERROR_EXPANDING with
				// neither file name nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = "";

				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.getId();

					// Missing extras default to id 0, and getStringArray on that id throws
					// Resources.NotFoundException, so all four ids must be supplied.
					int filesResId = workIntent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = workIntent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descsResId = workIntent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int typesResId = workIntent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String fileName = workIntent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
					// A missing file name is null, not "", so it passes this test; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName)) && workIntent
							.getBooleanExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.getId());
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getName());
							if (playlistExpander != null) {
								String[] fileNames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(typesResId);

								// Id, title, description and image all come
								// from the source playlist before the resource arrays are added.
								playlist = playlistExpander.setDescription(sourcePlaylist.getDescription())
										.setCoverImage(sourcePlaylist.getCoverImage())
										.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already reported before building began.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(intent);
						}
						// Runs after the EXPANDED broadcast, so listeners get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist the last LOAD or EXPAND left behind; if there is none,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, workIntent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME"));
			} else if ("com.Garvalix.CoranRadio.Radio124434.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL reaches the tasks of the job in progress instead of
		// waiting in the worker queue behind it.
		if (intent != null && "com.Garvalix.CoranRadio.Radio124434.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;

			if (playlistFile != null)
				playlistFile.state = TaskState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
