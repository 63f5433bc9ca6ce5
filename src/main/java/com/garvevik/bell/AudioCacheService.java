/*
 * Keeps an in-memory audio cache map and runs it as an Android service that can be both started
 * and bound. Saving, loading and downloading are handed to the AudioCacheSaver, AudioCacheLoader
 * and FileDownloader services through start intents. Their outcome broadcasts come back through
 * three nested receivers, which update the map and the loading and saving fields and then
 * re-broadcast AudioCache events to clients. Switching to another cache file works in a set order:
 * the current file is saved first, its name is kept in pendingLoadFileName, and that load starts
 * once the saver reports saved, cancelled or error. Receivers are registered in onCreate and
 * removed in onDestroy, which also starts a final save.
 */
package com.garvevik.bell;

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
 * Every CacheStore query and update is passed on to the cache field. When that field is null, as
 * it is after onDestroy, the query methods return defaults: false, CacheStatus.NONE, an empty
 * string or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * The loader receiver replaces this whole map with the one it receives, onDestroy sets it to
     * null, and saveCache casts it to AudioCacheMap.
     */
    CacheStore cache;
    /**
     * Only setListener writes this field. The cache map gets its own listener objects from
     * onCreate and from the loader receiver.
     */
    CacheListener listener;

    private final Handler handler;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * loading and loadingFileName are set together in startLoading and cleared together by every
     * loader outcome. Loader broadcasts are matched against loadingFileName, so results for any
     * other file are ignored.
     */
    boolean loading;
    String loadingFileName;

    /**
     * saving and savingFileName pair up the same way for the saver: saveCache sets them, and every
     * saver outcome clears them.
     */
    boolean saving;
    String savingFileName;

    String cacheFileName;  // this is the name of the current loaded cache file
    /**
     * Cleared when its load starts, when the same file is requested again, or when the saver
     * reports back.
     */
    String pendingLoadFileName;  // if we request one file and then another, we have to save/load the first file, then load the second one that was requested

    /**
     * Both file names start as empty strings, so requestLoad treats the service as having nothing
     * loaded yet. The equals checks in the receivers never meet a null here.
     */
    public AudioCacheService() {
        super();
        this.cacheFileName = "";
        this.pendingLoadFileName = "";
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }

    @Override
    public void onCreate() {
        // A missing cache or the shared EMPTY instance is replaced, so the listener set on the
        // next line is attached to a map owned by this service.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new CacheMapListener(this));

        IntentFilter filter;

        // register to receive broadcasts from FileDownloader, to know when files are downloaded (saved to the filesystem), etc
        if (this.downloaderReceiver == null) {
            // Each receiver is registered only when its field is null, so the same receiver object
            // is never registered twice.
            filter = new IntentFilter("com.garvevik.bell.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garvevik.bell.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garvevik.bell.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.bell.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            registerAppReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.garvevik.bell.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garvevik.bell.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garvevik.bell.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            registerAppReceiver(this.saverReceiver, filter);
            // The saving and loading state is reset only at the moment its receiver is first
            // registered, which means no earlier outcome broadcast can still be expected.
            this.saving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.garvevik.bell.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garvevik.bell.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garvevik.bell.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            registerAppReceiver(this.loaderReceiver, filter);
            this.loading = false;
            this.loadingFileName = "";
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. Each branch reads its extras and calls the same public
        // method that a bound client would call.
        String action = intent.getAction();
        if (action.equals("com.garvevik.bell.AudioCache.action.START")) {
            // no-op
        }
        else if (action.equals("com.garvevik.bell.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file name.
                // Without this, saveCache and requestLoad would silently do nothing.
                filename = "com.garvevik.bell_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.garvevik.bell.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.garvevik.bell_cache.dat";
            }
            // The load goes through requestLoad rather than startLoading, so a different file that
            // is already loaded gets saved before it is replaced.
            requestLoad(filename);
        }
        else if (action.equals("com.garvevik.bell.AudioCache.action.SET_ITEM")) {
            // not implemented
        }
        else if (action.equals("com.garvevik.bell.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garvevik.bell.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garvevik.bell.extra.AUTOPLAY", false);
            // The boolean result is dropped here. Started callers learn the outcome only from the
            // ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED or ERROR broadcasts.
            requestDownload(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.garvevik.bell.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service to redeliver commands if
        // its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save. The saver's reply for that save
        // therefore never reaches this instance, and savingFileName has already been reset to ""
        // so the equality guard in saveCache cannot block the save.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }
        // Saves the current cache file while the cache field still holds the map. The map is
        // placed in the intent before the field is set to null below. If nothing was ever loaded,
        // cacheFileName is empty and no save starts.
        saveCache(this.cacheFileName);
        if (this.cache != null) {
            // Detaches the listener so the map no longer calls back into this service once it is
            // destroyed.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * Register a receiver for broadcasts sent from within this app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 on, the flag form is used. RECEIVER_NOT_EXPORTED stops broadcasts from
        // other apps from reaching these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Tell AudioCacheSaver to save the cache to the given file.  If that file is already being saved, do nothing.
     */
    private void saveCache(String cacheFileName) {
        // Example: while savingFileName is "a.dat", a second saveCache("a.dat") does nothing, but
        // saveCache("b.dat") starts a new save and overwrites savingFileName. A later SAVED
        // broadcast for "a.dat" is then ignored by the saver receiver.
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                this.cache != null &&
                !cacheFileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the cache to be an AudioCacheMap, which is the type assigned by
            // the constructor, onCreate and the loader receiver. The map travels to the saver as a
            // parcelable extra.
            intent.putExtra("com.garvevik.bell.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.garvevik.bell.extra.FILENAME", cacheFileName);
            // The saving state is recorded before startService, so the saver's reply can already
            // be matched against savingFileName.
            this.saving = true;
            this.savingFileName = cacheFileName;
            startService(intent);
        }
    }

    // ========================
    // Broadcasts to clients
    // ========================

    final void broadcastError() {
        // The FILE extra is set to an empty string, so clients reading it get "" rather than null
        // for a failure that has no file.
        Intent intent = new Intent();
        intent.setAction("com.garvevik.bell.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * Carries the downloader's error text together with the URI that failed. It uses the same
     * ERROR action as the other error broadcasts.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.bell.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.garvevik.bell.extra.FILE", file);
        sendBroadcast(intent);
    }
    /**
     * The same ERROR action, naming the file but carrying no message extra.
     */
    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.bell.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.FILE", file);
        sendBroadcast(intent);
    }
    /**
     * The status is sent as its enum name, so status must not be null. Clients can turn it back
     * with CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String file, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.bell.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.STATUS", status.name());
        intent.putExtra("com.garvevik.bell.extra.FILE", file);
        sendBroadcast(intent);
    }
    /**
     * Relays FileDownloader progress to clients, using the URI and destination path exactly as the
     * downloader reported them.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.bell.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.bell.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
    /**
     * autoplay makes a full round trip: from the DOWNLOAD request, through FileDownloader's
     * extras, and back to clients here.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.bell.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.bell.extra.TO_PATH", toPath);
        intent.putExtra("com.garvevik.bell.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.bell.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.FROM_URI", fromUri);
        intent.putExtra("com.garvevik.bell.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Load, cancel and save events identify the cache file under FILENAME, while download events
     * use FROM_URI and TO_PATH.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.bell.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.FILENAME", file);
        sendBroadcast(intent);
    }
    /**
     * Both saver and loader cancellations use this one action, so a client cannot tell from the
     * intent alone which of the two was cancelled.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.bell.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.FILENAME", file);
        sendBroadcast(intent);
    }
    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.garvevik.bell.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    // ========================
    // Cache loading
    // ========================

    final void startLoading(String cacheFileName) {
        // tell AudioCacheLoader to load this, unless it is already loading it
        if (cacheFileName != null && cacheFileName.length() > 0 &&
                this.cache != null &&
                !cacheFileName.equals(this.loadingFileName)) {
            // Reached only when the name is non-empty, a cache exists and that file is not already
            // loading. A different name replaces loadingFileName, so a LOADED broadcast from the
            // earlier request is then ignored.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garvevik.bell.extra.FILENAME", cacheFileName);
            this.loading = true;
            this.loadingFileName = cacheFileName;
            startService(intent);
            // A pending load that starts here no longer needs to wait for a save.
            if (cacheFileName.equals(this.pendingLoadFileName)) {
                this.pendingLoadFileName = "";
            }
        }
    }

    // ========================
    // CacheStore interface to cache
    // ========================
    @Override
    public final boolean hasItem(String fromUri) {
        // The cache is null only after onDestroy, so calls made after that get defaults instead of
        // touching a discarded map. The same pattern runs through the methods below.
        return this.cache != null ? this.cache.hasItem(fromUri) : false;
    }
    @Override
    public final boolean isCached(String fromUri) {
        return this.cache != null ? this.cache.isCached(fromUri) : false;
    }
    @Override
    public final CacheStatus getStatus(String fromUri) {
        return this.cache != null ? this.cache.getStatus(fromUri) : CacheStatus.NONE;
    }
    @Override
    public final String getPath(String fromUri) {
        return this.cache != null ? this.cache.getPath(fromUri) : "";
    }
    @Override
    public final String getTempPath(String fromUri) {
        return this.cache != null ? this.cache.getTempPath(fromUri) : "";
    }
    @Override
    public final CacheItem getItem(String fromUri) {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }
    @Override
    public final String getCacheDirPath() {
        return this.cache != null ? this.cache.getCacheDirPath() : "";
    }
    @Override
    public final void setListener(CacheListener listener) {
        // The listener is kept on the service only and is not forwarded to the cache map.
        this.listener = listener;
    }
    @Override
    public final void setPath(String fromUri, String toPath) {
        if (this.cache != null) {
            this.cache.setPath(fromUri, toPath);
        }
    }
    @Override
    public final void setFlag(String fromUri, boolean flag) {
        if (this.cache != null) {
            this.cache.setFlag(fromUri, flag);
        }
    }
    @Override
    public final void setProgress(String fromUri, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fromUri, progress);
        }
    }
    @Override
    public final void setItemState(String fromUri, int progress, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setItemState(fromUri, progress, status);
        }
    }
    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(fromUri, status);
        }
    }
    @Override
    public final String createPath(String fromUri) {
        return this.cache != null ? this.cache.createPath(fromUri) : "";
    }


    /**
     * Request a cache load from disk.  If a different cache file is currently loaded,
     * save it first and remember this file name as a pending load, which is started
     * when the save finishes.
     */
    public final void requestLoad(String cacheFileName) {
        // Example: with "a.dat" loaded, requestLoad("b.dat") sets the pending name to "b.dat" and
        // saves "a.dat". When the saver reports SAVED, CANCELLED or ERROR for "a.dat", the saver
        // receiver calls startLoading("b.dat"). cacheFileName changes only when LOADED arrives.
        // Null or empty names are ignored.
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (this.cacheFileName == null || this.cacheFileName.length() == 0) {
                // nothing loaded yet, so start loading now
                startLoading(cacheFileName);
            } else if (!cacheFileName.equals(this.cacheFileName)) {
                // If "a.dat" is already being saved, saveCache does nothing, but the pending name
                // is still picked up when that save finishes.
                this.pendingLoadFileName = cacheFileName;
                saveCache(this.cacheFileName);
                // we are going to load this later, when we finish saving
            } else {
                // this file is already loaded, so just clear the pending load
                this.pendingLoadFileName = "";
                // TODO: send a broadcast about this?
            }
        }
    }

    /**
     * Request an item to be downloaded/cached.  If it's already cached and overwrite is false,
     * broadcast that it's already in the cache instead of downloading it.
     *
     * Returns true if the download was started or the item was already in the cache.
     */
    public final boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay) {
        // Returns false when the cache is null, the URI is empty, or the download branch finds no
        // network. In that last case the item's status is left unchanged.
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // check if it already exists
            if (overwrite || !this.cache.isCached(fromUri)) {
                String toPath;

                // The network is checked before the status is changed, so an item is never left
                // QUEUED with no download started.
                if (NetworkChecker.isAvailable()) {
                    // mark the item as queued
                    this.cache.setStatus(fromUri, CacheStatus.QUEUED);

                    // TODO: should we make this a request for FileDownloader to create the dir?
                    // create the dir in case it doesn't exist
                    File path = new File(this.cache.getCacheDirPath());
                    // Creates the cache directory and any missing parent directories before a path
                    // inside it is handed to the downloader.
                    path.mkdirs();

                    // get the cache file path
                    toPath = this.cache.createPath(fromUri);

                    // set the file target for downloading
                    this.cache.setPath(fromUri, toPath);

                    // For actual downloading, see the FileDownloader class.
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.garvevik.bell.extra.FROM_URI", fromUri);
                    // The path is read back from the map after setPath, so the downloader gets
                    // whatever value the map actually stored.
                    intent.putExtra("com.garvevik.bell.extra.TO_PATH", this.cache.getPath(fromUri));
                    intent.putExtra("com.garvevik.bell.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.garvevik.bell.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.garvevik.bell.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.garvevik.bell.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);
                    return true;
                }
            }
            else {
                // already cached
                String toPath = this.cache.getPath(fromUri);
                // The item is flagged as cached, but its file may have been removed from disk, so
                // the file's existence is checked here.
                File cacheFile = new File(toPath);
                boolean exists = cacheFile.exists();
                if (exists) {
                    // the file is there; tell clients it's already in the cache
                    this.cache.setStatus(fromUri, CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.garvevik.bell.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.garvevik.bell.extra.FROM_URI", fromUri);
                    intent.putExtra("com.garvevik.bell.extra.TO_PATH", toPath);
                    intent.putExtra("com.garvevik.bell.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                } else {
                    // the file is missing; download it again
                    this.cache.setFlag(fromUri, false);
                    return requestDownload(fromUri, true, autoplay);
                }
            }
        }
        return false;
    }

    /**
     * Cancel a download.
     */
    public final void cancelDownload(String fromUri) {
        // Only an item that is DOWNLOADING gets a CANCEL command sent to FileDownloader. Items
        // with any other status, including QUEUED, are left unchanged. Status changes come later
        // through the downloader's CANCELLED broadcast.
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = this.cache.getStatus(fromUri);
            if (status == CacheStatus.QUEUED) {
                // queued items are left as they are
            } else if (status == CacheStatus.DOWNLOADING) {
                // build the intent
                Intent intent = new Intent("com.garvevik.bell.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.garvevik.bell.extra.FROM_URI", fromUri);
                // call startService with the intent - that's allowed
                startService(intent);
            }
        }
    }

    /**
     * Delete an item (asynchronously).
     *
     * Returns true if started ok (though might fail in another thread),
     * false if we can't possibly try to do it.
     */
    public final boolean deleteItem(String fromUri) {
        // Returns false when the cache is null, the URI is empty, the network check fails, or the
        // item is not flagged as cached. Returns true for any cached item, including one whose
        // stored path is empty and where nothing is done.
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                // get the path to the file
                boolean isCached = this.cache.isCached(fromUri);
                if (isCached) {
                    String filePath = this.cache.getPath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // start background task to delete the file and tell us when done
                            FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, fromUri, filePath));
                            task.execute(filePath);
                        } else {
                            // the file doesn't exist, so just clear the flag here
                            this.cache.setFlag(fromUri, false);
                            this.cache.setStatus(fromUri, CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Receives broadcasts from the AudioCacheSaver service
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Holds the service directly and reads and writes its package-private fields. Only
         * onCreate creates one, and onDestroy unregisters it.
         */
        final AudioCacheService service;
        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.bell.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
                // The three branches differ only in the broadcast they send to clients. Any
                // outcome for the file being saved releases the saving state and starts a pending
                // load, so a failed save does not block a requested switch of cache file.
                if (filename != null && filename.equals(this.service.savingFileName)) {
                    this.service.broadcastSaved(filename);
                    this.service.saving = false;
                    this.service.savingFileName = "";
                    // saving is cleared before the pending load starts, so a save of the new file
                    // can be requested as soon as it loads.
                    if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                        this.service.startLoading(this.service.pendingLoadFileName);
                        // startLoading clears the pending name only when it actually starts a
                        // load. This line also clears it when the load was skipped because that
                        // file is already loading.
                        this.service.pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.garvevik.bell.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savingFileName)) {
                    this.service.broadcastCancelled(filename);
                    this.service.saving = false;
                    this.service.savingFileName = "";
                    if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                        this.service.startLoading(this.service.pendingLoadFileName);
                        this.service.pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.garvevik.bell.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
                if (filename != null && filename.equals(this.service.savingFileName)) {
                    this.service.broadcastError();
                    this.service.saving = false;
                    this.service.savingFileName = "";
                    if (this.service.pendingLoadFileName != null && this.service.pendingLoadFileName.length() > 0) {
                        this.service.startLoading(this.service.pendingLoadFileName);
                        this.service.pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the AudioCacheLoader service
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public AudioCacheLoaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.bell.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
                // Only a LOADED broadcast for the file currently being loaded is accepted. Results
                // from superseded requests are ignored.
                if (filename != null && filename.equals(this.service.loadingFileName)) {
                    // cacheFileName changes only on success, so a failed or cancelled load leaves
                    // the previous file and its map in place.
                    this.service.cacheFileName = filename;
                    // The whole map is replaced by the one carried in the broadcast. From this
                    // point, saves and queries use the loaded contents.
                    this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.garvevik.bell.extra.AUDIO_CACHE");
                    if (filename.equals(this.service.pendingLoadFileName)) {
                        this.service.pendingLoadFileName = "";
                    }
                    // The new map gets a listener so that its changes are reported, just as
                    // onCreate does for the first map.
                    this.service.cache.setListener(new LoaderMapListener(this));
                    this.service.broadcastLoaded(filename);
                    // The loading state is cleared after broadcastLoaded, so clients are told
                    // before another load of the same name can start.
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            }
            else if ("com.garvevik.bell.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadingFileName)) {
                    this.service.broadcastCancelled(filename);
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            }
            else if ("com.garvevik.bell.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.garvevik.bell.extra.FILENAME");
                if (filename != null && filename.equals(this.service.loadingFileName)) {
                    this.service.broadcastError();
                    this.service.loading = false;
                    this.service.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives broadcasts from the FileDownloader service
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;
        public FileDownloaderReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garvevik.bell.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
                // The hasItem check ignores downloader broadcasts for URIs that are not in the
                // current map, for example after another cache file has replaced it mid-download.
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.garvevik.bell.extra.TO_PATH");
                    // mark the item as downloading
                    this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    this.service.broadcastDownloading(fromUri, toPath);
                }
            }
            else if ("com.garvevik.bell.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.garvevik.bell.extra.TO_PATH");
                    // update the related data after the download is complete
                    this.service.cache.setFlag(fromUri, true);
                    this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.garvevik.bell.extra.AUTOPLAY", false);
                    this.service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.garvevik.bell.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                    // A cancellation updates only the item's status. No client broadcast is sent
                    // for it.
                    this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("com.garvevik.bell.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.garvevik.bell.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && this.service.cache.hasItem(fromUri)) {
                    this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    // The error message is optional. With a message, clients get a file-specific
                    // error. Without one, they get the generic ERROR with an empty FILE extra.
                    String message = intent.getStringExtra("com.garvevik.bell.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        this.service.broadcastErrorMessage(fromUri, message);
                    }
                    else {
                        this.service.broadcastError();
                    }
                }
            }
        }
    }
}
