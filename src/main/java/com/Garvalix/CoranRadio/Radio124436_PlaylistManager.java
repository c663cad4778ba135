/*
 * Handles playlist work in the background: it loads a saved playlist, builds an expanded one from
 * string-array resources, and writes playlists to a named file. Jobs arrive as LOAD, EXPAND, SAVE
 * or CANCEL actions, and each one reports back through a broadcast. A static field carries the
 * current playlist from LOAD or EXPAND into later EXPAND or SAVE jobs. Status is mirrored into
 * private preferences under "STATUS" for polling by other components. Cancellation sets volatile
 * flags from onStartCommand that the worker checks after each step.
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
public class Radio124436_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of this service; it is the input for EXPAND and SAVE and the output
	 * of LOAD and EXPAND.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written from onStartCommand on the main thread and checked by the worker, so it must stay
	 * volatile; once true it stays true for this instance.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistFile playlistFile;

	/**
	 * The builder of the current expansion, kept so that a CANCEL or onDestroy can stop it
	 * mid-build.
	 */
	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Last status set by this instance; the error and not-loaded broadcasts copy its name into
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio124436_PlaylistManager() {
      super("Radio124436_PlaylistManager");
   }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gives back a playlist only for a successful, recent enough load. A missing file yields
	 * NOT_FOUND, an old one STALE, and a failure ERROR_LOADING. For example, with the default
	 * limit of 86,400,000 ms, a file whose timestamp is 90,000,000 ms before now is STALE and null
	 * is returned. A limit of zero or less accepts a file of any age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;

		playlistFile = new PlaylistFile();

		if (playlistFile != null) {
			try {
				long nowTime = System.currentTimeMillis();
				playlistFile.load(Radio124436_PlaylistManager.this, fileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long savedAge = nowTime - playlistFile.timestamp;
					// A negative age means the saved timestamp is later than now; this is rejected
					// as STALE unless the age limit is switched off.
					if (maxAgeMillis <= 0L || (savedAge >= 0L && savedAge <= maxAgeMillis)) {
						playlist = playlistFile.getPlaylist(Radio124436_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
	 * Static so that activities can query status without binding. An absent key gives UNKNOWN, and
	 * a stored name that is not a constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.Garvalix.CoranRadio.Radio124436.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Fails with ERROR_SAVING and an error broadcast on a null playlist, a null or empty file
	 * name, or an IOException. On success it sets SAVED and broadcasts the file name.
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
					intent.setAction("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * commit writes synchronously, so the persisted STATUS matches the field before the next step
	 * of the job runs.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.Garvalix.CoranRadio.Radio124436.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so every caller sets the failing status first; the file name
	 * and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.ERROR");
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

	@Override
	public void onDestroy() {
		// A save is never interrupted here; only a load or a build still pending or running is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = TaskState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Jobs are handled one by one on the IntentService worker thread.
		if (workIntent != null) {
			String action = workIntent.getAction();

			if ("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = workIntent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
				long maxAge = workIntent.getLongExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

				// A missing or empty file name fails at once, without touching any file.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// The flags may have been set by onStartCommand during the load, so they are
					// checked only after loadPlaylist returns.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME",
									((fileName != null) ? fileName : ""));
							sendBroadcast(intent);
						}
					} else {
						Intent intent = new Intent();
						intent.setAction("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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
			} else if ("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.action.EXPAND".equals(action)) {
				// EXPAND needs a current playlist from an earlier LOAD or EXPAND; without one it
				// ends with ERROR_EXPANDING and no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = "";

				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.getId();

					// Each id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so callers must pass all four arrays.
					int filesResId = workIntent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResId = workIntent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descsResId = workIntent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int typesResId = workIntent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String fileName = workIntent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
					// Only an empty name turns saving off here; a null name still requests a save,
					// which then fails with ERROR_SAVING.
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

								// The new playlist keeps the source's id, name, description and
								// cover image, and gets the tracks from the four resource arrays.
								playlist = playlistExpander.setDescription(sourcePlaylist.getDescription())
										.setCoverImage(sourcePlaylist.getCoverImage())
										.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before any expansion started.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist here lets a later SAVE write the
							// expanded version.
							currentPlaylist = playlist;
							intent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(intent);
						}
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
			} else if ("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes the shared playlist to the named file; with no playlist loaded, this
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, workIntent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME"));
			} else if ("com.Garvalix.CoranRadio.Radio124436.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled before the intent is queued, so cancellation takes effect while an earlier job
		// is still on the worker thread.
		if (intent != null && "com.Garvalix.CoranRadio.Radio124436.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;

			if (playlistFile != null)
				playlistFile.state = TaskState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
