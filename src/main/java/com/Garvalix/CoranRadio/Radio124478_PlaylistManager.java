/*
 * Handles playlist load, expand and save requests in sequence on an IntentService worker thread,
 * dispatching on the intent's action. Loading reads a PlaylistFile, rejects it when too old, and
 * publishes it as the static current playlist. Expanding rebuilds that playlist with tracks drawn
 * from four string-array resources and can save the result, and saving writes the current playlist
 * out. Every status change goes to the status field and to a private SharedPreferences file read
 * by the static helpers. CANCEL is acted on in onStartCommand on the calling thread, and results
 * are announced through broadcasts with the default category.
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

@SuppressWarnings("unused")
public class Radio124478_PlaylistManager extends IntentService {

	// Statics.
	private static Playlist currentPlaylist = null;

	// Data members.
	private volatile PlaylistFile store;
	/**
	 * Volatile because the main thread cancels this builder from onStartCommand or onDestroy while
	 * the worker may be building with it.
	 */
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset once a CANCEL sets it, so a later LOAD, or an EXPAND with a current playlist, on
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gives UNKNOWN until setStatus has stored something. The stored string comes from name() and
	 * is turned back by valueOf, which throws if it no longer names a constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.Garvalix.CoranRadio.Radio124478.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			String temp = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			resultStatus = PlaylistStatus.valueOf(temp);
		}

		return resultStatus;
	}

	/**
	 * These checks read the preferences fresh each time instead of the instance field, so they
	 * work from any component holding a ContextWrapper.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (Radio124478_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = Radio124478_PlaylistManager.readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus playlistStatus = Radio124478_PlaylistManager.readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	public Radio124478_PlaylistManager() {
		super("Radio124478_PlaylistManager");
	}

	/**
	 * Called on the worker thread for each queued intent in turn, so consecutive requests observe
	 * each other's changes to currentPlaylist.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				Playlist storedPlaylist = null;
				String inputFilename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
				// One day, 86400000 ms, when the extra is absent; zero or a negative value
				// disables the age check.
				long maxAgeMilliSecs = intent.getLongExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((inputFilename != null) && !"".equals(inputFilename)) {
					storedPlaylist = this.loadPlaylist(inputFilename, maxAgeMilliSecs);

					// Checked after the load returns: the service flag, a cancelled store, or a
					// cancelled builder left from an earlier expand each send the outcome to
					// CANCELLED_LOADING, even when a playlist was read.
					if (!this.cancelled && ((this.store == null) || !this.store.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled())) {
						if (storedPlaylist != null) {
							if (storedPlaylist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending so that a receiver calling getCurrentPlaylist
								// gets this playlist.
								currentPlaylist = storedPlaylist;
								playlistLoadedIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", inputFilename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the miss, for example STALE, NOT_FOUND or
							// ERROR_LOADING as set by loadPlaylist.
							playlistNotLoadedIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", this.status.name());
							playlistNotLoadedIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", inputFilename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(inputFilename, null);
					}
				} else {
					// A null or empty filename fails at once without touching any file.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(inputFilename, null);
				}
			}

			else if ("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				int arrayResFiles = 0;
				int arrayResTitles = 0;
				int arrayResDescriptions = 0;
				int arrayResTrackTypes = 0;
				String outputFilename = null;

				boolean store = false;
				String playlistID = null;
				Playlist inputPlaylist = null;
				Playlist newPlaylist = null;

				// Builds on the current playlist; if nothing has been loaded, the request fails as
				// ERROR_EXPANDING with no playlist id.
				inputPlaylist = Radio124478_PlaylistManager.getCurrentPlaylist();
				if (inputPlaylist != null) {
					playlistID = inputPlaylist.getId();

					// Any resource id missing from the intent is 0.
					arrayResFiles = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILES_RES_ID", 0);
					arrayResTitles = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TITLES_RES_ID", 0);
					arrayResDescriptions = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					arrayResTrackTypes = intent.getIntExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					outputFilename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test, leaving the decision to
					// the flag; savePlaylist then fails with ERROR_SAVING.
					store = (!"".equals(outputFilename) && intent.getBooleanExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Cancellation before building is broadcast here and leaves newPlaylist null.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, inputPlaylist.getId());
					} else {
						Playlist matrix = inputPlaylist;

						if (matrix != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// Kept in the field before the build so that a CANCEL during
								// addTracks or build can cancel it.
								this.expander = new PlaylistBuilder(inputPlaylist.getId(), inputPlaylist.getName());
								if (this.expander != null) {
									String[] files = resources.getStringArray(arrayResFiles);
									String[] titles = resources.getStringArray(arrayResTitles);
									String[] descriptions = resources.getStringArray(arrayResDescriptions);
									String[] trackTypes = resources.getStringArray(arrayResTrackTypes);

									// The new playlist takes the id, name and description of the
									// current one plus tracks from the four arrays.
									newPlaylist = this.expander //
										.setDescription(inputPlaylist.getDescription()) //
										.addTracks(files, titles, descriptions, trackTypes) //
										.build();
								}
							}
						}
					}

					// A cancellation already broadcast before the build leaves status
					// CANCELLED_EXPANDING; this branch keeps it from being reported again or
					// turned into ERROR_EXPANDING.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before the build.
					} else if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistID);
					} else if (newPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							playlistExpandedIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());
							sendBroadcast(playlistExpandedIntent);
						}

						// The save starts only after the EXPANDED broadcast, so receivers learn of
						// the playlist before they hear the save result.
						if (store) {
							this.savePlaylist(newPlaylist, outputFilename);
						}
					} else {
						// Reached when the build produced no playlist and nothing was cancelled.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistID);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}

			else if ("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// Uses the current playlist; without one, savePlaylist ends in ERROR_SAVING.
				Playlist inputPlaylist = Radio124478_PlaylistManager.getCurrentPlaylist();
				String outputFilename = intent.getStringExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME");

				this.savePlaylist(inputPlaylist, outputFilename);
			}

			else if ("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, which is what lets CANCEL interrupt the
	 * worker's task. The CANCEL intent still goes to super and reaches onHandleIntent later as a
	 * no-op.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;

				if (this.store != null) {
					// Writes the state field directly; it is read back through isCancelled after
					// load.
					this.store.state = TaskState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}

				// Requests a stop, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store still pending or running is cancelled unless the status is SAVING, so a save
		// underway is left to finish.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.store != null) && (this.store.isPending() || this.store.isRunning())) {
				this.store.state = TaskState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Yields a playlist only for a load that is not cancelled, has not failed and is fresh;
	 * otherwise it returns null with the reason in status. With maxAge 86400000, a timestamp 60000
	 * ms before the time taken here is FRESH, one 100000000 ms before is STALE, and one after it
	 * gives a negative age and is STALE too.
	 */
	private Playlist loadPlaylist(final String inputFilename, final long maxAgeMilliSecs) {
		Playlist playlist = null;

		this.store = new PlaylistFile();
		if (this.store != null) {
			try {
				// A millisecond time taken before load, so file reading time is not counted in the
				// age.
				long currentSecs = System.currentTimeMillis();
				this.store.load(this, inputFilename);

				// Cancellation is tested first, so a load that is both cancelled and failed is
				// recorded as CANCELLED_LOADING.
				if (this.store.isCancelled() || this.store.hasFailed()) {
					// Nothing to return.
					this.setStatus(this.store.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					long ageMillis = (currentSecs - this.store.timestamp);

					if ((maxAgeMilliSecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.store.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * On success, sets SAVED and broadcasts the filename. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING with an error broadcast naming the
	 * filename.
	 */
	private void savePlaylist(final Playlist playlist, final String outputFilename) {
		if ((playlist != null) && (outputFilename != null) && !"".equals(outputFilename)) {
			this.setStatus(PlaylistStatus.SAVING);

			this.store = new PlaylistFile(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.save(this, outputFilename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", outputFilename);
				sendBroadcast(playlistSavedIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(outputFilename, null);
	}

	/**
	 * The field is updated before the preferences so later broadcasts carry the same status;
	 * commit is synchronous, so readStatus sees the change once this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;

		SharedPreferences preferences = this.getSharedPreferences("com.Garvalix.CoranRadio.Radio124478.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());

				editor.commit();
			}
		}
	}

	/**
	 * STATUS is always included; filename and playlist id appear only when given, so receivers
	 * should expect either to be missing.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.Garvalix.CoranRadio.Radio124478.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra("com.Garvalix.CoranRadio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}

		sendBroadcast(errorIntent);
	}

}
