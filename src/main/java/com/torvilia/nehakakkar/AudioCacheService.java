package com.torvilia.nehakakkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one AudioCacheMap per cache file name and starts the downloader, loader, saver and updater
 * services. It relays their local broadcasts as AudioCache broadcasts. All receivers are
 * registered with LocalBroadcastManager, so they only see broadcasts from this process.
 */
public class AudioCacheService extends Service implements CacheLoadTask {

    // Thread-safe map to store cache maps for each file
    private static Map<String, AudioCacheMap> cacheMaps = null;

    private String currentFileName = "";

    // Helper methods for cache map management
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        // Empty or null names are ignored. A null map removes the entry, so the same call also
        // unregisters a file.
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        // getCacheMap returns null until this first registration has happened.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    private void saveCurrentCache() {
        // Saves only when a state change or load happened after the last confirmed save.
        if (hasChangedSinceSave()) {
            saveCache(currentFileName, cacheMap);
        }
    }

    private String pendingLoadFile = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private int activeDownloads;

    /**
     * Keys with a download started or reported as DOWNLOADING. Null means none: the set is created
     * on the first add and reset to null whenever it is emptied.
     */
    private Set<String> pendingDownloads;

    /**
     * Compared by hasChangedSinceSave. Both times start at zero, so nothing counts as changed
     * until the first state change or load.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in savingFile started; a change after it is not in that save. */
    private long saveStartTime;

    /**
     * Name of the regular load in flight, or empty; the loader receiver clears it. Merge loads
     * from loadAndMerge are not tracked here.
     */
    private String loadingFile;

    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        // Writes a per-name flag to the preferences file that loadAndMerge reads; apply writes
        // asynchronously.
        SharedPreferences prefs = context.getSharedPreferences(
            "AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Name of the one save in flight, or empty. Only one is tracked: starting a save for another
     * name replaces it, and the earlier save's completion broadcast then goes unmatched.
     */
    private String savingFile;

    /**
     * Relays deletion results reported by AudioCacheMap as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Save cache to file by starting the AudioCacheSaver service
     *
     * @param fileName The file name
     * @param cache The cache map
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cache == null)
            return;

        // Don't save if already saving this file
        if (fileName.equals(savingFile)) {
            return; // Already saving this file
        }

        Intent i = new Intent(this, AudioCacheSaver.class);

        // Store cacheMap in map so saver service can look it up by fileName
        registerCacheMap(fileName, cache);

        i.putExtra("com.torvilia.nehakakkar.extra.FILENAME", fileName);

        // Track that we're saving this file
        savingFile = fileName;
        saveStartTime = System.currentTimeMillis();

        // Use startForegroundService for API 26+ compatibility
        android.support.v4.content.ContextCompat.startForegroundService(this, i);
    }

    /**
     * Switch cache map for a different file. Handles both loading existing cache and creating a new one.
     *
     * @param fileName The file name to switch to
     * @param mergeCurrentIfLoading If true and a cache map for the file already exists, merge the current cacheMap into it
     */
    private void switchCache(String fileName, boolean mergeCurrentIfLoading) {
        AudioCacheMap existingCache = getCacheMap(fileName);
        // With no map registered, a new one is registered before the load starts. Later lookups
        // by this name, including the loader's LOADED handling, then find the same object. With
        // mergeCurrentIfLoading it starts with the in-use map's items.
        if (existingCache == null) {
            // Create the AudioCacheMap for this file IMMEDIATELY
            AudioCacheMap inUse = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            if (mergeCurrentIfLoading && inUse != null)
                cacheMap.merge(inUse);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);

            // Start loading the persisted cache for this file
            loadFile(fileName);
        } else {
            // Use existing cache
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;

            // Merge downloads from the current cacheMap into the existing cache map
            if (mergeCurrentIfLoading && cacheMap != null && existingCache != cacheMap) {
                existingCache.merge(cacheMap);
            }

            cacheMap = existingCache;
        }
        // currentFileName changes last; the loader and downloader receivers compare against it.
        currentFileName = fileName;
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Java runs field initializers in source order, and deleteListener is declared above this
     * field, so the listener is already set here. Moving its declaration below this line would
     * hand the map null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private StateListener externalListener;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind and exposes this service as a CacheLoadTask.
        return new ServiceBinder<CacheLoadTask>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The channel id must match the channel created in onCreate. The builder is built once and
        // reused, so callers overwrite its text and progress.
        if (notificationBuilder == null) {
            // Build a minimal persistent notification for background downloads
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(
                this
        );

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel must exist before startForeground posts on it; on API 26 and later,
        // notifications for an unknown channel are not shown.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create a channel for audio cache downloads with low importance
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Make it as unobtrusive as possible
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        // The status listener is attached here, not in the field initializer, because
        // statusListener is declared further down and would still be null when cacheMap is
        // initialized.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.torvilia.nehakakkar.FileDownloader.broadcast.DOWNLOADED");
            i.addAction("com.torvilia.nehakakkar.FileDownloader.broadcast.DOWNLOADING");
            i.addAction("com.torvilia.nehakakkar.FileDownloader.broadcast.PROGRESS");
            i.addAction("com.torvilia.nehakakkar.FileDownloader.broadcast.CANCELLED");
            i.addAction("com.torvilia.nehakakkar.FileDownloader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, i);
        }

        if (saverReceiver == null) {
            IntentFilter i = new IntentFilter("com.torvilia.nehakakkar.AudioCacheSaver.broadcast.SAVED");
            i.addAction("com.torvilia.nehakakkar.AudioCacheSaver.broadcast.CANCELLED");
            i.addAction("com.torvilia.nehakakkar.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, i);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter i = new IntentFilter("com.torvilia.nehakakkar.AudioCacheLoader.broadcast.LOADED");
            i.addAction("com.torvilia.nehakakkar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            i.addAction("com.torvilia.nehakakkar.AudioCacheLoader.broadcast.CANCELLED");
            i.addAction("com.torvilia.nehakakkar.AudioCacheLoader.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, i);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter i = new IntentFilter("com.torvilia.nehakakkar.AudioCacheUpdater.broadcast.SAVED");
            i.addAction("com.torvilia.nehakakkar.AudioCacheUpdater.broadcast.CANCELLED");
            i.addAction("com.torvilia.nehakakkar.AudioCacheUpdater.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, i);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before cacheMap is set to null below. The receivers use
        // cacheMap without a null check, so none of them may run after that point.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The saver receiver is already unregistered at this point. The SAVED broadcast for this
        // final save is therefore not observed, and lastSaveTime stays unchanged.
        saveCurrentCache();

        // Clear listeners to avoid leaks
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // Don't clear cacheMaps singleton - each file has its own cache now
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private void loadFile(String fileName) {
        // Starts AudioCacheLoader for fileName unless that same file is already loading. Only one
        // regular load is tracked at a time.
        if (fileName == null || fileName.length() <= 0)
            return;

        // Don't start a new load if we're already loading this file
        if (fileName.equals(loadingFile)) {
            return; // Already loading this file
        }

        Intent i = new Intent(this, AudioCacheLoader.class);

        i.putExtra("com.torvilia.nehakakkar.extra.FILENAME", fileName);

        // Track that we're loading this file
        loadingFile = fileName;

        startService(i);

        // Clear pending load file if it was queued
        if (fileName.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

    /**
     * Load a persisted cache file in the background so that it can be merged
     * into the current cache map and then deleted.
     */
    public void loadAndMerge(String fileName) {
        // The not-found flag lives in SharedPreferences, so a name marked once is skipped on every
        // later call, across restarts.
        if (fileName.length() <= 0)
            return;

        // Skip if we previously failed to load this file (file doesn't exist)
        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        if (notFound) {
            return; // Already tried to load, file doesn't exist
        }

        // Don't load if this is the current file
        if (fileName.equals(currentFileName)) {
            return;
        }

        // Merge loads bypass loadFile, so they are not tracked in loadingFile and can run beside a
        // regular load. The MERGE_AND_DELETE extra selects the merge branches in the loader
        // receiver.
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.torvilia.nehakakkar.extra.FILENAME", fileName);
        i.putExtra("com.torvilia.nehakakkar.extra.MERGE_AND_DELETE", true);
        startService(i);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.torvilia.nehakakkar.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvilia.nehakakkar.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.torvilia.nehakakkar.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvilia.nehakakkar.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners read the file name from the FILE extra here, not from FILENAME as in the loaded
     * and cancelled broadcasts.
     */
    final void broadcastError(String fileName, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.torvilia.nehakakkar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvilia.nehakakkar.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.torvilia.nehakakkar.extra.FILE", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty and no ERROR_MESSAGE is set, so listeners cannot tie this error to a file.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();

        intent.setAction("com.torvilia.nehakakkar.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvilia.nehakakkar.extra.FILE", ""); // Generic error without specific file name

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.torvilia.nehakakkar.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", key);
        intent.putExtra("com.torvilia.nehakakkar.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.torvilia.nehakakkar.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", key);
        intent.putExtra("com.torvilia.nehakakkar.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the current cacheMap under the given file name.
     */
    private void saveCacheFile(String fileName) {
        saveCache(fileName, cacheMap);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.torvilia.nehakakkar.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.torvilia.nehakakkar.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.torvilia.nehakakkar.extra.FILENAME");
            // An empty or missing name falls back to the current file. If neither is set,
            // saveCache returns without saving.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.torvilia.nehakakkar.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the save is unconditional.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCacheFile(fileName);
            }
        } else if (action.equals("com.torvilia.nehakakkar.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.torvilia.nehakakkar.extra.FILENAME");
            // Use provided fileName, or use currently tracked file
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.torvilia.nehakakkar.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.torvilia.nehakakkar.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvilia.nehakakkar.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.torvilia.nehakakkar.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torvilia.nehakakkar.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.torvilia.nehakakkar.extra.FROM_URI");
            if (fromUri != null) {
                delete(fromUri);
            }
        } else if (action.equals("com.torvilia.nehakakkar.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it, so these
        // intents are not replayed.
        return START_NOT_STICKY;
    }

    /**
     * Start downloading the given URI into the cache unless it is already
     * pending or cached.
     */
    public boolean enqueueDownload(String key, boolean overwrite, boolean autoPlay,
                                   PendingIntent autoPlayPendingIntent) {
        // If already pending or active, return true without overwriting any prior
        // autoplay intent
        if (isPendingDownload(key))
            return true;

        // Build a minimal notification for the foreground service
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each download started below adds one to activeDownloads, and the receivers' completion
        // branches take it off again. When it reaches zero, the cache is saved and the notification
        // is removed; a call that starts no download removes it at once when none is running.
        // startForeground runs before any early return. A service launched with
        // startForegroundService therefore enters the foreground whatever this method then
        // decides.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && key != null && key.length() > 0) {
            // Check if already in cache
            if (!overwrite && cacheMap.isCached(key)) {
                String path = cacheMap.getPath(key);
                File f = new File(path);
                // A cached entry whose file is gone from disk falls through to a fresh download.
                if (f.exists()) {
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("com.torvilia.nehakakkar.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", key);
                    alreadyInCacheIntent.putExtra("com.torvilia.nehakakkar.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(alreadyInCacheIntent);
                    if (activeDownloads == 0)
                        stopForeground(true);
                    return true; // Already cached, no need to download
                }
            }

            // The policy check comes after the cache shortcut, so hits on files already on disk
            // are still reported when new downloads are not allowed.
            if (!CachePolicy.isAllowed()) {
                if (activeDownloads == 0)
                    stopForeground(true);
                return false;
            }

            // Create placeholder item
            cacheMap.setState(key, CacheItem.CacheState.QUEUED);

            // Ensure destination directory exists
            new File(cacheMap.getDirectory()).mkdirs();
            // The generated name is stored before getPath is read for TO_PATH, so the destination
            // sent to the downloader is the path the map reports later.
            String genName = cacheMap.generateFileName(key);
            cacheMap.setFileName(key, genName);

            Intent i = new Intent(this, FileDownloader.class);
            i.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", key);
            i.putExtra("com.torvilia.nehakakkar.extra.TO_PATH", cacheMap.getPath(key));
            i.putExtra("com.torvilia.nehakakkar.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", autoPlay);
            // Tags the download with the cache file in use now. The downloader receiver compares
            // this tag to currentFileName and hands downloads for any other file to
            // AudioCacheUpdater.
            i.putExtra("com.torvilia.nehakakkar.extra.AUDIO_CACHE_FILENAME", currentFileName);
            i.putExtra("com.torvilia.nehakakkar.extra.TIMESTAMP", System.currentTimeMillis()); // Add timestamp
            if (autoPlayPendingIntent != null) {
                i.putExtra("com.torvilia.nehakakkar.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
            }
            i.putExtra("com.torvilia.nehakakkar.extra.OVERWRITE", false);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            i.putStringArrayListExtra("com.torvilia.nehakakkar.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            activeDownloads++;
            startService(i);
            // Once the key is pending, repeated enqueue calls for it return true at the top
            // without starting a second download. The DOWNLOADING broadcast adds it again; the set
            // holds each key once.
            addPendingDownload(key);
            return true;
        }
        if (activeDownloads == 0)
            stopForeground(true);
        return false;
    }

    /**
     * Delete the cached file for the given key.
     *
     * @param path key of the cached item to be deleted
     */
    public boolean delete(String path) {
        // Returns true once a deletion is started or the entry is reset. The outcome of a real
        // deletion arrives later as a DELETED or ERROR broadcast. An empty stored path returns
        // true without doing anything.
        if (cacheMap != null && path != null && path.length() > 0 && CachePolicy.isAllowed()) {
            if (cacheMap.isCached(path)) {
                String fullPath = cacheMap.getPath(path);
                if (fullPath != null && fullPath.length() > 0) {
                    // Check if file exists before attempting deletion
                    File file = new File(fullPath);
                    // A file already missing from disk only resets the entry; no broadcast is
                    // sent.
                    if (!file.exists()) {
                        // File doesn't exist, but update the cache anyway
                        cacheMap.setDownloaded(path, false);
                        cacheMap.setState(path, CacheItem.CacheState.READY);
                        return true;
                    }
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(path, false);
                                cacheMap.setState(path, CacheItem.CacheState.READY);
                                broadcastDeleted(path, fullPath);
                            } else {
                                broadcastError(path, getString(R.string.unable_to_delete_file, fullPath));
                            }
                        }
                    }).execute(fullPath);
                }
                return true;
            }
        }
        return false;
    }

    // Public API
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState s = cacheMap.getState(fromUri);
            // Only queued or running downloads are cancelled; for any other state the call does
            // nothing.
            if (s == CacheItem.CacheState.QUEUED || s == CacheItem.CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.torvilia.nehakakkar.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", fromUri);
                cancel.putExtra("com.torvilia.nehakakkar.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.torvilia.nehakakkar.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancel);
            }
        }
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(fromUri, state);
    }

    public void setFlag(String fromUri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, downloaded);
    }

    public void updateProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    /**
     * Download without overwriting and without autoplay
     */
    public boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * Switches to cache file fileName. The first file set adopts the in-use map's entries. Later
     * switches first save the in-use map under the old name.
     */
    public void setCacheFile(String fileName) {
        if (fileName.length() <= 0)
            return;

        // Check if we're already using this file
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return; // Already set to this file
            }

            // With no current file, the in-use map holds downloads enqueued before any file was
            // chosen, so it is merged into the new file's map.
            if (currentFileName == null || currentFileName.length() <= 0) {
                // First file: merge pending downloads from current cacheMap into it
                switchCache(fileName, true);
                return;
            }

            // Register current cache map before switching
            registerCacheMap(currentFileName, cacheMap);
            // saveCache skips this save if a save of the same name is already in flight.
            saveCacheFile(currentFileName);
        }

        // Switch to the new cache file (this will handle loading or creating)
        switchCache(fileName, false);
    }

    /**
     * Sets where playback of the uri resumes, in ms.
     */
    public void setPosition(String fromUri, int position) {
        if (cacheMap != null)
            cacheMap.setPosition(fromUri, position);
    }

    /**
     * Full path of a file name in the cache folder.
     */
    public String getFilePath(String fileName) {
        return AudioCacheMap.getFilePath(fileName);
    }

    /**
     * Get cache item information
     * 
     * @param fromUri key or path to get information for
     * @return CacheItem with all information about the URL/file
     */
    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.none(); // Return None if cacheMap is null
    }

    /**
     * Check if a URL/file is being tracked (any state)
     * 
     * @param fromUri key or path to check
     * @return true if tracked, false otherwise
     */
    public boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    /**
     * Check if a URL/file is in cache
     * 
     * @param fromUri key or path to check
     * @return true if cached, false otherwise
     */
    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Get the full cache path for a URL/file
     * 
     * @param fromUri key to get path for
     * @return full file path, or an empty string if there is no cache map
     */
    public String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    private CacheLoadTask.StateListener statusListener = new CacheLoadTask.StateListener() {

        @Override
        public void onStateChanged(String filePath, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis(); // Mark cache as changed

            // Broadcast status change
            Intent intent = new Intent();
            intent.setAction("com.torvilia.nehakakkar.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvilia.nehakakkar.extra.STATUS", state.name());
            intent.putExtra("com.torvilia.nehakakkar.extra.FILE", filePath); // Include file name in broadcast

            broadcastManager.sendBroadcast(intent);

            // Also notify external listener if set
            if (externalListener != null) {
                externalListener.onStateChanged(filePath, state);
            }
        }
    };

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvilia.nehakakkar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvilia.nehakakkar.extra.FILENAME");

                // Only the save recorded in savingFile is acknowledged; completion broadcasts for
                // any other name are ignored.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    // The save holds the changes made before it started, so later ones stay unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                    // Broadcast that the cache has been saved
                    Intent i = new Intent();
                    i.setAction("com.torvilia.nehakakkar.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.torvilia.nehakakkar.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(i);
                    AudioCacheService.this.savingFile = "";

                    // If there was a pending load request, handle it
                    if (AudioCacheService.this.pendingLoadFile != null
                            && AudioCacheService.this.pendingLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }
            } else if ("com.torvilia.nehakakkar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvilia.nehakakkar.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    broadcastCancelled(fileName);
                    AudioCacheService.this.savingFile = "";

                    // If there was a pending load request, handle it
                    if (AudioCacheService.this.pendingLoadFile != null
                            && AudioCacheService.this.pendingLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }
            } else if ("com.torvilia.nehakakkar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torvilia.nehakakkar.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFile)) {
                    broadcastGenericError();
                    AudioCacheService.this.savingFile = "";

                    // If there was a pending load request, handle it
                    if (AudioCacheService.this.pendingLoadFile != null
                            && AudioCacheService.this.pendingLoadFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadFile);
                        AudioCacheService.this.pendingLoadFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvilia.nehakakkar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvilia.nehakakkar.extra.FILENAME");
                // Check if this is a merge-and-delete operation
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvilia.nehakakkar.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Handle merge-and-delete: adopt the loaded cache, then delete its file
                    boolean isCurrent = false;
                    // A merge load for the current file name is ignored; loadAndMerge refuses that
                    // name as well.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        // Get the loaded cache map
                        AudioCacheMap loadedCache = getCacheMap(fileName);
                        if (loadedCache != null) {
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;

                                // Merge downloads from current cacheMap into the loaded cache if they're different
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    // The in-use map is folded into the loaded one. The loaded map
                                    // then replaces it and is registered under the current file
                                    // name. With no current name, registerCacheMap ignores the
                                    // call.
                                    loadedCache.merge(cacheMap);
                                }

                                cacheMap = loadedCache;
                                // Register the merged cache map under the current file name
                                registerCacheMap(currentFileName, cacheMap);
                            }

                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The source file is deleted and the result is ignored,
                            // since its entries now live in the current map.
                            File file = getFileStreamPath(fileName);
                            String absolutePath = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {}
                                }).execute(absolutePath);
                            }

                            // Marked not found so loadAndMerge never loads this name again, even
                            // after a restart. This happens whether or not the deletion succeeds.
                            markNotFound(AudioCacheService.this, fileName);

                            // Remove the loaded cache map from the map
                            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                // Drops the loaded map's own entry; the map stays reachable under
                                // the current file name.
                                cacheMaps.remove(fileName);
                            }

                            isCurrent = true;
                        }
                    }

                    // Broadcast that cache has been loaded and merged (file was cleared)
                    if (isCurrent) {
                        // The change time is bumped so hasChangedSinceSave reports the merged map
                        // as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // Regular load
                    boolean isCurrent = false;
                    // A regular load is adopted only if its file is still current. A load that
                    // completes after setCacheFile has moved on changes nothing.
                    if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        // switchCache finds the map registered under this name. If the in-use map
                        // is a different object, it is merged in before the registered map is
                        // adopted.
                        AudioCacheService.this.switchCache(fileName, true);
                        isCurrent = true;
                        if (fileName.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                    }

                    // Broadcast that cache has been loaded
                    if (isCurrent) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFile = "";
                    }
                }
            } else if ("com.torvilia.nehakakkar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.torvilia.nehakakkar.extra.FILENAME");
                // Check if this is a merge-and-delete operation
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvilia.nehakakkar.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Marked so later loadAndMerge calls for this name return early.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // Regular load operation
                    if (fileName != null && fileName.equals(loadingFile)) {
                        // File not found is always a real error for regular load - broadcast it
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            } else if ("com.torvilia.nehakakkar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvilia.nehakakkar.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.torvilia.nehakakkar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torvilia.nehakakkar.extra.FILENAME");
                // Check if this is a merge-and-delete operation
                boolean mergeAndDelete = intent.getBooleanExtra("com.torvilia.nehakakkar.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Errors of merge-and-delete loads are ignored
                } else {
                    // Regular load operation
                    if (fileName != null && fileName.equals(loadingFile)) {
                        // Other errors (read errors, etc.) - broadcast as generic error
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torvilia.nehakakkar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.torvilia.nehakakkar.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.torvilia.nehakakkar.extra.PATH");

                // Handle autoplay after the cache file has been updated
                boolean autoplay = intent.getBooleanExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", false);
                // Autoplay fires here for downloads handed to AudioCacheUpdater, once the other
                // cache file has been updated. A cancelled pending intent is ignored.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent
                            .getParcelableExtra("com.torvilia.nehakakkar.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore if pending intent was canceled
                        }
                    }
                }

                // This is a download event: mark download complete and broadcast
                if (AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED is broadcast for every key with a SAVED update, pending or not;
                    // only pending keys change the counter.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.activeDownloads--;
                    // Clamped at zero so the counter never stays negative. Reaching zero saves the
                    // cache if it changed and removes the foreground notification.
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();

                        stopForeground(true);
                    }
                } else {
                    // Broadcast downloaded event when not pending
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.torvilia.nehakakkar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.torvilia.nehakakkar.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // Only update if it was a pending download
                if (AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();

                        stopForeground(true);
                    }
                }
            } else if ("com.torvilia.nehakakkar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.torvilia.nehakakkar.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // Only update if it was a pending download
                if (AudioCacheService.this.isPendingDownload(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        saveCurrentCache();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if this is for the current file
            String audioCacheFileName = intent.getStringExtra("com.torvilia.nehakakkar.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast. It is true only when the download was tagged with the
            // cache file that is current now. An untagged or differently tagged item is still
            // handled when the in-use map tracks its key.
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.torvilia.nehakakkar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvilia.nehakakkar.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Handle item of the current file or currently tracked
                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    String path = intent.getStringExtra("com.torvilia.nehakakkar.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.torvilia.nehakakkar.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.torvilia.nehakakkar.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.torvilia.nehakakkar.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.torvilia.nehakakkar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvilia.nehakakkar.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Update cacheMap for current file or item currently tracked
                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    // Use path from FileDownloader broadcast intent (don't recalculate)
                    String path = intent.getStringExtra("com.torvilia.nehakakkar.extra.TO_PATH");
                    // Flag and state are set before the autoplay intent fires and before
                    // DOWNLOADED is broadcast, so receivers of either already see the item as
                    // downloaded.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // Handle autoplay immediately
                    boolean autoplay = intent.getBooleanExtra("com.torvilia.nehakakkar.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.torvilia.nehakakkar.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore if pending intent was canceled
                            }
                        }
                    }

                    // A download tagged with the current file counts as pending even when its key
                    // is no longer in the set, so it still decrements activeDownloads.
                    boolean isPending = isCurrentFile || isPendingDownload(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    broadcastDownloaded(fromUri, path);

                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }

                // For non-current files: Send intent to update file's cache map on disk
                if (!isCurrentFile) {
                    String toUri = intent.getStringExtra("com.torvilia.nehakakkar.extra.TO_PATH");
                    if (audioCacheFileName != null && audioCacheFileName.length() > 0 && fromUri != null
                            && fromUri.length() > 0 && toUri != null && toUri.length() > 0) {
                        Intent updateIntent = new Intent(
                                "com.torvilia.nehakakkar.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.torvilia.nehakakkar.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updateIntent.putExtra("com.torvilia.nehakakkar.extra.KEY", fromUri);
                        updateIntent.putExtra("com.torvilia.nehakakkar.extra.PATH",
                                toUri);
                        // Use startForegroundService on API 26+ to avoid background execution
                        // exceptions
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,
                                updateIntent);
                    }
                }
            }

            if ("com.torvilia.nehakakkar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvilia.nehakakkar.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // Update notification for current file or item currently tracked
                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    long current = intent.getLongExtra("com.torvilia.nehakakkar.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.torvilia.nehakakkar.extra.TOTAL_BYTES", 0L);

                    // Update ongoing notification with filename
                    String toPath = intent.getStringExtra("com.torvilia.nehakakkar.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // Extract filename from path
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        fileName = lastSlash >= 0 ? toPath.substring(lastSlash + 1) : toPath;
                    }

                    // The shared builder keeps the text and progress set here, and the next
                    // enqueueDownload resets the text to empty. A missing TOTAL_BYTES defaults to
                    // 0, which gives a progress maximum of 0. Both longs are narrowed to int for
                    // setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) current, false)
                            .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.torvilia.nehakakkar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvilia.nehakakkar.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Same rule as for DOWNLOADED: current-file downloads always count down.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.torvilia.nehakakkar.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvilia.nehakakkar.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (isCurrentFile || cacheMap.isTracked(fromUri)) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.torvilia.nehakakkar.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        // Generic error without specific message
                        broadcastGenericError();
                    }

                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
