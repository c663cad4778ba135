/*
 * Keeps a per-URI audio cache map inside an Android service and drives three helper services by
 * intent: a file downloader, a cache saver and a cache loader. Commands arrive through
 * onStartCommand or through direct calls on the bound instance, and most of them end in a
 * startService call to one helper. The helper's result broadcast comes back to one of three nested
 * receivers, which update the map and the saving and loading flags and then re-broadcast the
 * outcome under this class's own action names. Switching to another cache file in play saves the
 * current file first and parks the new name in queuedFilename until the saver reports back, and
 * that report starts the load. The receivers must be registered in onCreate before any helper
 * replies can be handled, and onDestroy flushes the current cache through one last save.
 */
package com.Garvalix.CoranRadio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AsyncLoadTask by handing each query and setter to the map held in cache. When cache
 * is null, which is the case after onDestroy, the getters return empty defaults ("", false,
 * CacheState.NONE or CacheItem.empty()) and the setters do nothing.
 */
public class AudioCacheService extends Service implements AsyncLoadTask {
    /**
     * The receiver fields stay null until onCreate registers them, and onDestroy unregisters them
     * and nulls them again, so the null checks keep each receiver registered at most once per
     * service lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed the service.
     * deleteItem uses it to delay file removal, and onDestroy drops everything still pending on
     * it.
     */
    final private Handler handler = new Handler();
    AudioCacheListener listener;
    /**
     * This is the live map. A completed load replaces it with the map carried in the loader's
     * broadcast, and onDestroy sets it to null. The casts in saveCache and in the loader receiver
     * rely on it being an AudioCacheMap.
     */
    AsyncLoadTask cache;
    /**
     * Holds the name of the cache file that is currently loaded. It is empty until the first
     * LOADED reply is accepted, and play compares new requests against it.
     */
    String cacheFilename = "";
    /**
     * Holds a cache file waiting to be loaded once the pending save of the current file finishes.
     * It is cleared when a load for that name starts or completes.
     */
    String queuedFilename = "";
    /**
     * The saving and loading pairs mark a request in flight. The filename is matched against each
     * reply so that results for other files are ignored, and it also stops a second request for
     * the same file while the first is still running.
     */
    boolean saving;
    String savingFilename;
    boolean loading;
    String loadingFilename;

    /**
     * Creates a map so that delegation works even before onCreate runs. onCreate replaces it only
     * when it is null or AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    /**
     * On API 33 (TIRAMISU) and later, registers with RECEIVER_NOT_EXPORTED so that only broadcasts
     * from this app reach the receiver. Older versions use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Skips a null or empty name, a null cache, and a name that is already being saved. For
     * example, while "a.dat" is saving, a second saveCache("a.dat") does nothing. A call with
     * "b.dat" starts another save and overwrites savingFilename, so the saver receiver will then
     * drop the reply for "a.dat".
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && ! filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheMap acm = (AudioCacheMap)cache;
            intent.putExtra(IntentExtra.AUDIO_CACHE, acm);
            intent.putExtra(IntentExtra.FILENAME, filename);
            // The flags are set before startService so that the saver's reply can be matched
            // against savingFilename.
            this.saving = true;
            this.savingFilename = filename;
            startService(intent);
        }
    }

    @Override
    public final CacheItem getCacheItem(String uriRef) {
        if (cache != null) { return cache.getCacheItem(uriRef); } else { return CacheItem.empty(); }
    }

    @Override
    public final String getCacheFilename() {
        if (cache != null) {
            return cache.getCacheFilename();
        } else {
            return "";
        }
    }

    @Override
    public final void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uriRef, int progress) {
        if (cache != null) {
            cache.setProgress(uriRef, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uriRef, int progress, CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(uriRef, progress, status);
        }
    }

    @Override
    public final void setStatus(String uriRef, CacheState status) {
        if (cache != null) {
            cache.setStatus(uriRef, status);
        }
    }

    @Override
    public final void setFilePath(String uriRef, String filePath) {
        if (cache != null) {
            cache.setFilePath(uriRef, filePath);
        }
    }

    /**
     * Re-broadcasts a finished download under this service's own DOWNLOADED action and echoes the
     * autoplay flag. FileDownloaderReceiver calls it.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BroadcastIntent.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FROM_URI, fromUri);
        intent.putExtra(IntentExtra.TO_PATH, toPath);
        intent.putExtra(IntentExtra.AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }

    @Override
    public final void setAvailable(String uriRef, boolean available) {
        if (cache != null) {
            cache.setAvailable(uriRef, available);
        }
    }

    /**
     * Returns true when it either reports an existing cached file or starts the downloader. It
     * returns false for a null cache, an empty URI or unwritable storage. For example, with
     * overwrite false and the cached file still on disk, the status becomes READY,
     * ALREADY_IN_CACHE is sent and nothing is downloaded. If that file is gone, the code falls
     * through to a fresh download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        if (!overwrite && cache.isCached(fromUri)) {
            String filePath = cache.getFilePath(fromUri);
            if (new File(filePath).exists()) {   //file may have been deleted
                cache.setStatus(fromUri, CacheState.READY);
                Intent tintent = new Intent();
                tintent.setAction(AudioCacheService.BroadcastIntent.ALREADY_IN_CACHE);
                tintent.addCategory(Intent.CATEGORY_DEFAULT);
                tintent.putExtra(IntentExtra.FROM_URI, fromUri);
                tintent.putExtra(IntentExtra.TO_PATH, filePath);
                tintent.putExtra(IntentExtra.AUTOPLAY, autoplay);
                sendBroadcast(tintent);
                return true;
            }
        }
        // Storage is checked only on the download path, so an item already in the cache can still
        // be reported when storage is not writable.
        if (! AppStateHelper.isStorageWritable()) {
            return false;
        }
        // The status is set to QUEUED before the downloader starts. cancelDownload ignores that
        // state until the downloader's DOWNLOADING reply moves the item on.
        cache.setStatus(fromUri, CacheState.QUEUED);
        // Creates the directory path returned by the map's getCacheFilename before the target path
        // is computed. mkdirs leaves an existing directory as it is.
        new File(cache.getCacheFilename()).mkdirs();
        final String filePath = cache.getTargetPath(fromUri);
        // The target path is stored in the map first and read back for the intent, so the
        // downloader writes to the same path the map records.
        cache.setFilePath(fromUri, filePath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(IntentExtra.FROM_URI, fromUri);
        intent.putExtra(IntentExtra.TO_PATH, cache.getFilePath(fromUri));
        intent.putExtra(IntentExtra.ACCEPT_HEADER, "audio/*");
        intent.putExtra(IntentExtra.AUTOPLAY, autoplay);
        intent.putExtra(IntentExtra.OVERWRITE, overwrite);
        ArrayList<String> unacceptableContentTypes = new ArrayList<String>();
        unacceptableContentTypes.add("text/html");
        intent.putStringArrayListExtra(IntentExtra.UNACCEPTABLE_MIME_TYPES, unacceptableContentTypes);
        startService(intent);
        return true;
    }

    /**
     * Sends ERROR with an empty FILE extra, so listeners cannot tell which file failed.
     * broadcastErrorMessage is the form that carries the URI and the message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BroadcastIntent.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum's name() string, not as the enum itself.
     */
    final void broadcastStatusChange(String fromUri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BroadcastIntent.STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.STATUS, status.name());
        intent.putExtra(IntentExtra.FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Forwards the downloader's DOWNLOADING report under this service's own action.
     */
    final void broadcastDownloading(String fromUri, String fromPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BroadcastIntent.DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FROM_URI, fromUri);
        intent.putExtra(IntentExtra.TO_PATH, fromPath); //IntentExtra.TO_PATH will be path to downloaded file
        sendBroadcast(intent);
    }

    @Override
    public final boolean isDownloading(String uriRef) {
        if (cache != null) {
            return cache.isDownloading(uriRef);
        } else {
            return false;
        }
    }

    /**
     * Only the delayed runnable in deleteItem sends this, after the file has been removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BroadcastIntent.DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FROM_URI, fromUri);
        intent.putExtra(IntentExtra.TO_PATH, toPath);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(String uriRef) {
        if (cache != null) {
            return cache.isCached(uriRef);
        } else {
            return false;
        }
    }

    @Override
    public final CacheState getStatus(String uriRef) {
        if (cache != null) {
            return cache.getStatus(uriRef);
        } else {
            return CacheState.NONE;
        }
    }

    /**
     * Uses the same ERROR action as broadcastError but fills in the message and puts the URI in
     * FILE.
     */
    final void broadcastErrorMessage(String fromUri, String fileError) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BroadcastIntent.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.ERROR_MESSAGE, fileError);
        intent.putExtra(IntentExtra.FILE, fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final String getFilePath(String uriRef) {
        if (cache != null) {
            return cache.getFilePath(uriRef);
        } else {
            return "";
        }
    }

    @Override
    public final String getFileName(String uriRef) {
        if (cache != null) {
            return cache.getFileName(uriRef);
        } else {
            return "";
        }
    }

    @Override
    public final String getTargetPath(String uriRef) {
        if (cache != null) {
            return cache.getTargetPath(uriRef);
        } else {
            return "";
        }
    }

    /**
     * Uses the same guards as saveCache, keyed on loadingFilename. The loaded map does not come
     * back here; it arrives later in the loader's LOADED broadcast. Clearing queuedFilename when
     * it names this file stops the saver receiver from loading the same file a second time.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && cache != null && ! filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(IntentExtra.FILENAME, filename);
            this.loading = true;
            this.loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Covers three cases. With cacheFilename "" and play("a.dat"), a.dat is loaded at once. With
     * cacheFilename "a.dat" and play("b.dat"), b.dat is queued and a.dat is saved; when the
     * saver's SAVED, CANCELLED or ERROR reply for a.dat arrives, b.dat is loaded. play("a.dat")
     * again drops any queued switch. If a save of a.dat is already running, saveCache skips the
     * call, and the pending reply still triggers the load.
     */
    public final void play(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheFilename == null || cacheFilename.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(cacheFilename)) {
                queuedFilename = filename;
                //save this cache before switching:
                saveCache(cacheFilename);
            } else {
                queuedFilename = "";
            }
        }
    }

    /**
     * Only an item in the DOWNLOADING state sends a CANCEL intent to FileDownloader. The item
     * becomes CANCELLED only when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            return;
        }
        CacheState status = cache.getStatus(fromUri);
        if (status == CacheState.QUEUED) {
            // queued downloads are left as they are
        } else if (status == CacheState.DOWNLOADING) {
            // ask the downloader to cancel:
            Intent intent = new Intent("com.Garvalix.CoranRadio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(IntentExtra.FROM_URI, fromUri);
            startService(intent);
        }
    }

    public final boolean deleteItem(final String fromUri) {
        //returns true if service could perform a deletion (although this may not happen immediately)
        if (cache == null || fromUri == null || fromUri.length() == 0 || ! AppStateHelper.isStorageWritable()) {
            return false;
        }
        // There are three paths for a cached item. An empty path returns true and changes nothing.
        // A file already missing is marked unavailable and READY at once. A file still present is
        // checked in the background before it is deleted.
        if (cache.isCached(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            if (filePath == null || filePath.length() == 0) {
                return true;
            }
            if (new File(filePath).exists()) {
                // check the file in the background, then delete it:
                FileCheckTask.ExistingFileCallback callback = new FileCheckTask.ExistingFileCallback() {
                    @Override
                    public void onFileExists(boolean existing) {
                        // A service destroyed while the check ran has no cache left to update.
                        if (cache == null) {
                            return;
                        }
                        // The deletion is posted to the handler with a delay of
                        // AppStateHelper.MINDELAYMILLIS. Because onDestroy clears the handler, a
                        // deletion still pending at that point never runs against a null cache.
                        if (existing) {
                            handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        new File(filePath).delete();
                                                        cache.setAvailable(fromUri, false);
                                                        cache.setStatus(fromUri, CacheState.READY);
                                                        broadcastDeleted(fromUri, filePath);
                                                    }
                                                }, AppStateHelper.MINDELAYMILLIS);
                        } else {
                            // The file vanished between the first check and the background check,
                            // so the item is marked and the listener is notified instead of
                            // DELETED being broadcast.
                            cache.setAvailable(fromUri, false);
                            cache.setStatus(fromUri, CacheState.READY);
                            if (listener != null) {
                                listener.onCacheListUpdated();
                            }
                        }
                    }
                };
                new FileCheckTask(callback).execute(filePath);
            } else {
                // The file was already gone when deleteItem was called, so the item is marked
                // right away, with no broadcast and no listener call.
                cache.setAvailable(fromUri, false);
                cache.setStatus(fromUri, CacheState.READY);
            }
        } else {
            // A URI that the map does not hold as cached cannot be deleted, so the call returns
            // false.
            return false;
        }
        return true;
    }

    /**
     * Called by the saver receiver once the SAVED reply matches savingFilename.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BroadcastIntent.SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Called by the loader receiver after the new map has been installed and given its listener.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BroadcastIntent.LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Both the saver and the loader receivers use this, so the action alone does not tell a client
     * which operation was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BroadcastIntent.CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IntentExtra.FILENAME, filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * Registers each receiver once and resets the saving and loading state together with it, so a
     * name left over from an earlier run cannot block new requests. The listener attached to the
     * map here is lost when a load replaces the map, which is why the loader receiver attaches a
     * fresh one.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceStatusListener(this));
        if (downloaderReceiver == null) {
            // The filters listen for the helpers' own action strings. These differ from the
            // BroadcastIntent actions this service sends, so its own re-broadcasts never come back
            // into these receivers.
            IntentFilter intentFilter = new IntentFilter("com.Garvalix.CoranRadio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Garvalix.CoranRadio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Garvalix.CoranRadio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Garvalix.CoranRadio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Garvalix.CoranRadio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Garvalix.CoranRadio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Garvalix.CoranRadio.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Garvalix.CoranRadio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Garvalix.CoranRadio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Garvalix.CoranRadio.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Unregisters the receivers first and resets savingFilename to "". The final saveCache
     * therefore runs even if the same file was mid-save, and its reply reaches no receiver. If
     * nothing was ever loaded, cacheFilename is empty and no save happens.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }
        handler.removeCallbacksAndMessages(null);
        //flush the cache:
        saveCache(cacheFilename);
        if (cache != null) {
            //detach the listener before dropping the cache:
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to a fixed file name
     * when the FILENAME extra is missing or empty. START and SET_ITEM only bring the service up,
     * and an unknown action matches no branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(AudioCacheService.Action.START)) {

        } else if (action.equals(AudioCacheService.Action.SAVE_CACHE)) {
            String filename = intent.getStringExtra(IntentExtra.FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = "com.Garvalix.CoranRadio_cache.dat";
            }
            saveCache(filename);

        } else if (action.equals(AudioCacheService.Action.LOAD_CACHE)) {
            String filename = intent.getStringExtra(IntentExtra.FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = "com.Garvalix.CoranRadio_cache.dat";
            }
            loadCache(filename);

        } else if (action.equals(AudioCacheService.Action.SET_ITEM)) {
            //nothing to do here
        } else if (action.equals(AudioCacheService.Action.DOWNLOAD)) {
            String fromUri = intent.getStringExtra(IntentExtra.FROM_URI);
            boolean overwrite = intent.getBooleanExtra(IntentExtra.OVERWRITE, false);
            boolean autoplay =  intent.getBooleanExtra(IntentExtra.AUTOPLAY, false);
            download(fromUri, overwrite, autoplay);

        } else if (action.equals(AudioCacheService.Action.DELETE)) {
            String fromUri = intent.getStringExtra(IntentExtra.FROM_URI);
            deleteItem(fromUri);
        }
        // If we get killed, don't restart unless commanded to
        return START_NOT_STICKY;
    }

    /**
     * All three outcomes end a save the same way: the flags are cleared and any queued load is
     * started, so a failed or cancelled save still lets the switch requested in play go ahead. A
     * reply for any name other than savingFilename is ignored.
     */
    static public class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Garvalix.CoranRadio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(IntentExtra.FILENAME);
                if (filename == null || ! filename.equals(service.savingFilename)) {
                    return;
                }
                service.broadcastSaved(filename);
                service.saving = false;
                service.savingFilename = "";
                if (service.queuedFilename != null && service.queuedFilename.length() > 0) {
                    service.loadCache(service.queuedFilename);
                    service.queuedFilename = "";
                }
            } else if ("com.Garvalix.CoranRadio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(IntentExtra.FILENAME);
                if (filename == null || ! filename.equals(service.savingFilename)) {
                    return;
                }
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFilename = "";
                if (service.queuedFilename != null && service.queuedFilename.length() > 0) {
                    service.loadCache(service.queuedFilename);
                    service.queuedFilename = "";
                }
            } else if ("com.Garvalix.CoranRadio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(IntentExtra.FILENAME);
                if (filename == null || ! filename.equals(service.savingFilename)) {
                    return;
                }
                service.broadcastError();
                service.saving = false;
                service.savingFilename = "";
                if (service.queuedFilename != null && service.queuedFilename.length() > 0) {
                    service.loadCache(service.queuedFilename);
                    service.queuedFilename = "";
                }
            }
        }
    }

    /**
     * Only LOADED changes the cache. After CANCELLED or ERROR, the previous map and cacheFilename
     * stay in place, and no queued file is loaded.
     */
    static public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Garvalix.CoranRadio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(IntentExtra.FILENAME);
                if (filename == null || ! filename.equals(service.loadingFilename)) {
                    return;
                }
                // cacheFilename is set only here, so play treats a file as current only after its
                // load has been accepted.
                service.cacheFilename = filename;
                // The map carried back in the broadcast becomes the live cache. The listener set
                // on the old map in onCreate is not carried over; a new one of the same kind is
                // attached below.
                service.cache = (AudioCacheMap)intent.getParcelableExtra(IntentExtra.AUDIO_CACHE);
                if (filename.equals(service.queuedFilename)) {
                    service.queuedFilename = "";
                }
                service.cache.setListener(new ServiceStatusListener(service));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFilename = "";
            } else if ("com.Garvalix.CoranRadio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(IntentExtra.FILENAME);
                if (filename == null || ! filename.equals(service.loadingFilename)) {
                    return;
                }
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFilename = "";
            } else if ("com.Garvalix.CoranRadio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(IntentExtra.FILENAME);
                if (filename == null || ! filename.equals(service.loadingFilename)) {
                    return;
                }
                service.broadcastError();
                service.loading = false;
                service.loadingFilename = "";
            }
        }
    }

    /**
     * Each branch drops a reply whose URI is empty or for which the map's isDownloading returns
     * false. A DOWNLOADED reply marks the item available with status DOWNLOADED and then
     * re-broadcasts with the downloader's autoplay flag.
     */
    static public class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Garvalix.CoranRadio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(IntentExtra.FROM_URI);
                if (fromUri == null || fromUri.length() == 0 || !service.cache.isDownloading(fromUri)) {
                    return;
                }
                String fromPath = intent.getStringExtra(IntentExtra.TO_PATH);
                service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                service.broadcastDownloading(fromUri, fromPath);
            }
            if ("com.Garvalix.CoranRadio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(IntentExtra.FROM_URI);
                if (fromUri == null || fromUri.length() == 0 || !service.cache.isDownloading(fromUri)) {
                    return;
                }
                String filePath = intent.getStringExtra(IntentExtra.TO_PATH); //IntentExtra.TO_PATH will be path to downloaded file
                service.cache.setAvailable(fromUri, true);
                service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra(IntentExtra.AUTOPLAY, false);
                service.broadcastDownloaded(fromUri, filePath, autoplay);
            } else if ("com.Garvalix.CoranRadio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(IntentExtra.FROM_URI);
                if (fromUri == null || fromUri.length() == 0 || !service.cache.isDownloading(fromUri)) {
                    return;
                }
                // A cancelled download only gets its status set here; no broadcast is sent from
                // this receiver.
                service.cache.setStatus(fromUri, CacheState.CANCELLED);
            } else if ("com.Garvalix.CoranRadio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(IntentExtra.FROM_URI);
                if (fromUri == null || fromUri.length() == 0 ||  !service.cache.isDownloading(fromUri)) {
                    return;
                }
                service.cache.setStatus(fromUri, CacheState.ERROR);
                // A non-empty message from the downloader goes out with the URI through
                // broadcastErrorMessage; otherwise the generic error broadcast is sent.
                String fileError = intent.getStringExtra(IntentExtra.ERROR_MESSAGE);
                if (fileError != null && fileError.length() > 0) {
                    service.broadcastErrorMessage(fromUri, fileError);
                } else {
                    service.broadcastError();
                }
            }
        }
    }

    /**
     * These are the extra keys, used both in intents this service sends and in the replies it
     * reads back from the helpers.
     */
    public static class IntentExtra {
        public static final String FROM_URI = "com.Garvalix.CoranRadio.extra.FROM_URI";
        public static final String TO_PATH = "com.Garvalix.CoranRadio.extra.TO_PATH";
        public static final String ACCEPT_HEADER = "com.Garvalix.CoranRadio.extra.ACCEPT_HEADER";
        public static final String UNACCEPTABLE_MIME_TYPES = "com.Garvalix.CoranRadio.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String FILE = "com.Garvalix.CoranRadio.extra.FILE";
        public static final String STATUS = "com.Garvalix.CoranRadio.extra.STATUS";
        public static final String OVERWRITE = "com.Garvalix.CoranRadio.extra.OVERWRITE";
        public static final String ERROR_MESSAGE = "com.Garvalix.CoranRadio.extra.ERROR_MESSAGE";
        public static final String AUTOPLAY = "com.Garvalix.CoranRadio.extra.AUTOPLAY";
        public static final String FILENAME = "com.Garvalix.CoranRadio.extra.FILENAME";
        public static final String AUDIO_CACHE = "com.Garvalix.CoranRadio.extra.AUDIO_CACHE";
    }

    /**
     * These are the actions that onStartCommand matches. An intent with any other action passes
     * every branch and only returns START_NOT_STICKY.
     */
    public static class Action {
        public static final String START = "com.Garvalix.CoranRadio.AudioCache.action.START";
        public static final String DOWNLOAD = "com.Garvalix.CoranRadio.AudioCache.action.DOWNLOAD";
        public static final String SAVE_CACHE = "com.Garvalix.CoranRadio.AudioCache.action.SAVE_CACHE";
        public static final String LOAD_CACHE = "com.Garvalix.CoranRadio.AudioCache.action.LOAD_CACHE";
        public static final String SET_ITEM = "com.Garvalix.CoranRadio.AudioCache.action.SET_ITEM";
        public static final String DELETE = "com.Garvalix.CoranRadio.AudioCache.action.DELETE";
    }

    /**
     * These are the outgoing broadcast actions. They are distinct from the helper actions
     * registered in onCreate, so clients listen to a single set of action names.
     */
    public static class BroadcastIntent {
        public static final String DOWNLOADED = "com.Garvalix.CoranRadio.AudioCache.broadcast.DOWNLOADED";
        public static final String DOWNLOADING = "com.Garvalix.CoranRadio.AudioCache.broadcast.DOWNLOADING";
        public static final String CANCELLED = "com.Garvalix.CoranRadio.AudioCache.broadcast.CANCELLED";
        public static final String ERROR = "com.Garvalix.CoranRadio.AudioCache.broadcast.ERROR";
        public static final String DELETED = "com.Garvalix.CoranRadio.AudioCache.broadcast.DELETED";
        public static final String STATUS_CHANGE = "com.Garvalix.CoranRadio.AudioCache.broadcast.STATUS_CHANGE";
        public static final String LOADED = "com.Garvalix.CoranRadio.AudioCache.broadcast.LOADED";
        public static final String SAVED = "com.Garvalix.CoranRadio.AudioCache.broadcast.SAVED";
        public static final String ALREADY_IN_CACHE = "com.Garvalix.CoranRadio.AudioCache.broadcast.ALREADY_IN_CACHE";
    }
}
