/*
 * Keeps an in-memory map of audio files keyed by source URI, downloads missing entries through a
 * separate downloader service, and saves or restores the map as named cache files through separate
 * saver and loader services. Requests go out as service intents, and results come back as local
 * broadcasts that the four inner receivers turn into item state changes and re-broadcast under the
 * AudioCache actions. currentCache and currentFileName tie this together: selectCache saves the
 * old file before switching, and finished downloads tagged with another file name are also handed
 * to an updater service. activeDownloads keeps the service in the foreground while downloads run,
 * and at zero the map is saved if anything changed since the last save began. onCreate must run
 * before any broadcasting method, because it sets localBroadcastManager and registers the
 * receivers.
 */
package com.solrivo;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheEntry, whose CacheStatusListener type is also used below to receive per-item
 * status changes from the maps.
 */
public class AudioCacheService extends Service implements CacheEntry {
    /**
     * Name of the cache file the in-memory map belongs to. Empty means no file is selected yet;
     * selectCache then adopts the next name and merges the unsaved items into it.
     */
    private String currentFileName = "";
    /**
     * Stamped with the wall clock whenever an item status changes or a file finishes loading, then
     * compared against lastSaveTime to decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Moved to saveStartTime only when the saver reports SAVED for the file being saved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the file whose save is running. startSaver skips a second request for the same name
     * until a saver result clears this back to empty.
     */
    private String savingFileName;
    /**
     * Name of the file whose plain load is running. It blocks a duplicate startLoader for the same
     * name until a loader result for that name clears it.
     */
    private String loadingFileName;
    /**
     * A load that waits for the running save to end. Each saver result starts it with startLoader
     * and resets it to empty.
     */
    private String pendingFileName = "";
    /**
     * Registry shared by all instances and created on first registration. It is a
     * ConcurrentHashMap, so registerCacheMap never hands it a null name or value.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Attached to every map this service creates or adopts, so deletions done inside a map surface
     * as DELETED broadcasts or as ERROR broadcasts carrying the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Field initialisers run in declaration order, so deleteCallback is already set here. This map
     * has no status listener until onCreate or switchCache attaches one.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheSize(), deleteCallback);
    /**
     * URIs with a download in flight for this service. It is null rather than empty whenever
     * nothing is pending, so each access goes through a null check or through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional outside listener. The status listener forwards to it after broadcasting; when it is
     * null, only the broadcast happens.
     */
    private CacheEntry.CacheStatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground requests not yet matched by an end event. Each end event that belongs
     * to this service subtracts one and clamps at zero, so surplus end events cannot drive it
     * negative. At zero, the map is saved if it changed and the notification is removed.
     */
    private int activeDownloads;

    /**
     * Attached to the active map. Stamping lastChangeTime here is what makes hasChangedSinceSave
     * true after any status change, for example QUEUED to DOWNLOADING.
     */
    private CacheEntry.CacheStatusListener statusListener = new CacheEntry.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Fixed capacity handed to each AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Null or empty names are ignored. A non-null cache replaces any map under the name, and a
     * null cache removes the entry instead.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * The intent carries only the file name, so the map is registered under that name first.
     * Nothing happens for an empty name, a null map or a name already being saved. saveStartTime
     * is kept so that SAVED can move lastSaveTime to the moment this save began. ContextCompat
     * starts the saver as a foreground service on Android O and later.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cache);
            intent.putExtra("com.solrivo.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Plain, non-merging load of a file, whose result arrives as an AudioCacheLoader broadcast. A
     * name already loading is not requested twice, and starting it satisfies a waiting
     * pendingFileName with the same name.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solrivo.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * All broadcast helpers below send through the local broadcast manager with the default
     * category, so they reach only receivers in this process whose filters include
     * CATEGORY_DEFAULT.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solrivo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for downloads of the current file and for results the updater reports for other
     * files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solrivo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivo.extra.FROM_URI", fromUri);
        intent.putExtra("com.solrivo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners that a requested URI was already on disk, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solrivo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivo.extra.FROM_URI", fromUri);
        intent.putExtra("com.solrivo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both deletion paths: the map's own delete callback and the FileDeleteTask in
     * deleteCachedFile.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.solrivo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivo.extra.FROM_URI", fromUri);
        intent.putExtra("com.solrivo.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell which
     * item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solrivo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after both a plain load and a merge-and-delete load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solrivo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivo.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the URI or file name in FILE, under the same ERROR
     * action that broadcastError uses.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.solrivo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivo.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.solrivo.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Persistent flag in the "AudioCacheService" preferences. apply writes asynchronously. Nothing
     * in this class clears the flag, so loadCache ignores that name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    // The key is the prefix plus the file name; for example, a file named songs is
                    // stored as notfound_songs.
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Reads the key that markNotFound writes. It returns false when the name is empty or the flag
     * was never set.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean retVal = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                retVal = sharedPrefs.getBoolean("notfound_" + filename, false);
            }
        }
        return retVal;
    }

    /**
     * True when a change happened after the last completed save began; for example, a change at
     * 2000 against a save start of 1500 gives true. Both fields start at zero, so a fresh service
     * reports no change until some status changes.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Saves the current file only when something changed. startSaver drops the call when no file
     * is selected or when the same file is already being saved.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Makes filename the current file. With no registered map, a new empty map is registered and a
     * load is started; the LOADED result for that name comes back here with merge set. With a
     * registered map, this service's callbacks are rebound to it, and when merge is set and it is
     * a different object, the current items are merged into it before it becomes current.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(getCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, currentCache);
            startLoader(filename);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusListener;
            if (merge && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = filename;
    }

    /**
     * Registers the live map under the current name before saving, so the name the saver receives
     * maps to the object in use.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, currentCache);
        startSaver(currentFileName, currentCache);
    }

    /**
     * ArraySet ignores duplicates, so a URI added when its download starts and again on
     * DOWNLOADING still counts once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    // Loads the given cache file in the background to merge it into the current cache and delete it.
    public final void loadCache(String filename) {
        // Skipped when the name is flagged as not found or is already the current file. This
        // request never touches loadingFileName, so it does not block a plain load of the same
        // name.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.solrivo.extra.FILENAME", filename);
            intent.putExtra("com.solrivo.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * For a non-empty name there are three cases. The current file is ignored. With no current
     * name, the unnamed in-memory map is merged into the selected file. Otherwise the current file
     * is saved first and the switch does not merge. Example: with current file a holding changes,
     * selectCache("b") saves a, then starts loading b if b is not registered.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Downloads without overwriting and without autoplay.
     */
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when a download is already pending, the file is already on disk, or a download
     * was started, and false otherwise.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight is not queued again and still counts as success.
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // The cached flag alone is not enough, because the file must still exist on disk.
            // Otherwise the code falls through and downloads it again.
            if (! overwrite && currentCache.isCached(fromUri)) {
                String toPath = currentCache.getFilePath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // Setting QUEUED goes through the status listener, so it also stamps a change that
                // makes a later save due.
                currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDir = new File (currentCache.getDirectory());
                cacheDir.mkdirs();
                // A new file name is chosen and stored before getFilePath, so TO_PATH below is
                // built from this name.
                String newFileName = currentCache.createFileName(fromUri);
                currentCache.setFileName(fromUri, newFileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.solrivo.extra.FROM_URI", fromUri);
                intent.putExtra("com.solrivo.extra.TO_PATH", currentCache.getFilePath(fromUri));
                intent.putExtra("com.solrivo.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.solrivo.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download, so the result receiver can tell
                // whether the result belongs to the file still selected.
                intent.putExtra("com.solrivo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.solrivo.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.solrivo.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite parameter here
                // only skips the cached-file check above.
                intent.putExtra("com.solrivo.extra.OVERWRITE", false);
                // text/html is passed to the downloader in its list of unacceptable MIME types.
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.solrivo.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                // Only a download that starts adds one to activeDownloads; its end takes it away.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }

        // Reached when there is no cache, the URI is null or empty, or the network is down.
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The outcome arrives as a FileDownloader
     * CANCELLED broadcast, which updates the status and the download count.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.solrivo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.solrivo.extra.FROM_URI", fromUri);
                intent.putExtra("com.solrivo.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solrivo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Needs a map, a non-empty URI, a network and a cached item, and returns false otherwise. Once
     * these hold it returns true, even when the stored path is empty and nothing is done.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkState.isAvailable() && currentCache.isCached(fromUri)) {
            final String filePath = currentCache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // Deletion runs in FileDeleteTask. The map is updated and DELETED or ERROR is
                    // broadcast only from its callback, after the method has returned.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                currentCache.setCached(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                } else {
                    // A file already gone from disk is treated as deleted at once, without a
                    // DELETED broadcast.
                    currentCache.setCached(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * The accessors below delegate to the current map. When there is no map, as after onDestroy,
     * they fall back to false, an empty item or an empty string.
     */
    public final boolean hasCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setCached(fromUri, flag);
        }
    }

    public final void setItemProgressState(String fromUri, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final boolean isItemCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        }
        return false;
    }

    /**
     * Joins the cache directory with the given file name; it does not look up a URI.
     */
    public final String getCachedFilePath(String fileName) {
        if (currentCache != null) {
            return new File(currentCache.getDirectory(), fileName).getPath();
        }
        return "";
    }

    public final String getItemFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Handles FileDownloader results. A result is treated as local when its cache file name equals
     * currentFileName or when its URI is in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.solrivo.extra.AUDIO_CACHE_FILENAME");
            boolean same = fileName != null && fileName.equals(currentFileName);
            // A DOWNLOADING report adds the URI to pendingDownloads, so the URI is tracked even if
            // it was not added when queued.
            if ("com.solrivo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.solrivo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (same || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.solrivo.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.solrivo.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.solrivo.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.solrivo.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.solrivo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solrivo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (same || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.solrivo.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.solrivo.extra.AUTOPLAY", false);

                        // A PendingIntent that was cancelled is ignored, and the download still
                        // counts as finished.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solrivo.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (final PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads, because isPending would
                        // be false afterwards and the count would never go down.
                        boolean stopForeground = same || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (stopForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!same) {
                        // The download belongs to another cache file: let the updater record it there.
                        String toPath = intent.getStringExtra("com.solrivo.extra.TO_PATH");
                        // The result is forwarded only when the file name, the URI and the path
                        // are all non-empty.
                        if (fileName != null && !fileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()
                                ) {
                            Intent serviceIntent = new Intent("com.solrivo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every downloader extra, such as AUTOPLAY and AUTOPLAY_INTENT, is
                                // copied first. The cache file name, key and path are then set
                                // explicitly.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.solrivo.extra.AUDIO_CACHE_FILENAME", fileName);
                            serviceIntent.putExtra("com.solrivo.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.solrivo.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            // Updates the shared notification. Its text is the last segment of TO_PATH, split on
            // '/' or else on '\\'; for example, /music/cache/a.mp3 gives a.mp3. Missing byte
            // extras default to 0.
            if ("com.solrivo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solrivo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (same || currentCache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.solrivo.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.solrivo.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.solrivo.extra.TO_PATH");
                    String fileDisplayName = "";
                    if (path != null) {
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            fileDisplayName = path.substring(i + 1);
                        } else {
                            fileDisplayName = path;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileDisplayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as the foreground notification, so the notification is
                    // replaced in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // The item is marked CANCELLED whenever it matches. The count goes down only for a
            // current-file or pending download.
            if ("com.solrivo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solrivo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (same || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    if (same || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.solrivo.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solrivo.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (same || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.solrivo.extra.ERROR_MESSAGE");
                    // With no message, the generic error with an empty FILE extra is sent.
                    // Otherwise the message travels in ERROR_MESSAGE, with the URI as the FILE.
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        broadcastError();
                    } else {
                        broadcastErrorMessage(fromUri, errorMessage);
                    }
                    // Same release as for CANCELLED: the URI leaves pendingDownloads, and the last
                    // end event saves and leaves the foreground.
                    if (same || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the name in savingFileName, so a late result from an earlier
     * save is ignored. Each accepted result clears savingFileName and then starts any waiting
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solrivo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solrivo.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime takes the time the save began, not when SAVED arrives. A
                    // change stamped between startSaver and this broadcast therefore still counts
                    // as unsaved. Example: save starts at 1000, an item changes at 1200, SAVED
                    // arrives at 1500, and 1200 > 1000 is true.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.solrivo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.solrivo.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name allows the next startSaver call for the same file.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.solrivo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solrivo.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if ("com.solrivo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solrivo.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. LOADED with MERGE_AND_DELETE merges the current items into the
     * loaded map, adopts it under the current name, deletes the source file, flags its name and
     * drops its registry entry. A plain LOADED applies only while its name is still the current
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solrivo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solrivo.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.solrivo.extra.MERGE_AND_DELETE", false)) {
                        boolean loadMonitor = false;
                        // A merge source equal to the current file is skipped, and so is one with
                        // no registered map.
                        if (filename.length() > 0 && ! filename.equals(currentFileName)) {
                            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.statusListener = statusListener;
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                // Re-registered under the current file name, so the current name
                                // now maps to the merged map.
                                registerCacheMap(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File jsonFile = getFileStreamPath(filename);
                                final String path = jsonFile.getAbsolutePath();
                                if (jsonFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // nothing to do once the merged file is removed
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagging the name and dropping its registry entry stop
                                // loadCache from loading this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                loadMonitor = true;
                            }
                        }
                        // Stamping a change makes the merged items due for saving.
                        if (loadMonitor) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Results for a file that is no longer current are ignored. switchCache
                        // finds the registered map and merges in the items gathered while the load
                        // ran.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);

                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            // CANCELLED, ERROR and FILE_NOT_FOUND affect only the file in loadingFileName. An
            // ERROR from a merge request is ignored.
            if ("com.solrivo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solrivo.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
                return;
            }
            if ("com.solrivo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solrivo.extra.FILENAME");
                if (! intent.getBooleanExtra("com.solrivo.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.solrivo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solrivo.extra.FILENAME");
                // A missing merge source is flagged so that loadCache stops requesting it.
                if (intent.getBooleanExtra("com.solrivo.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests sent for downloads of other files. SAVED
     * broadcasts DOWNLOADED whether or not the key is pending. CANCELLED and ERROR only release a
     * pending download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.solrivo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solrivo.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.solrivo.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.solrivo.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.solrivo.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (final PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Because isPending is true, pendingDownloads is not null here.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.solrivo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solrivo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.solrivo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solrivo.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * The status is sent as the enum constant's name, which CacheItem.CacheState.valueOf turns
     * back into the constant.
     */
    private void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.solrivo.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solrivo.extra.STATUS", status.name());
        intent.putExtra("com.solrivo.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        if (pendingDownloads != null) {
            if (fromUri != null && pendingDownloads.contains(fromUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Package-private and set in onCreate; it is null before that.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Hands bound clients a ServiceBinder built from this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later, notifications need a channel. The id "audio_cache" matches the
        // one in getNotificationBuilder, with low importance, hidden on the lock screen, and no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initialiser has normally set a map; a missing map or the EMPTY map is replaced
        // with a fresh one.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteCallback);
        }
        currentCache.statusListener = statusListener;

        {
            // Each receiver is created and registered only once. The saving and loading names are
            // reset alongside, so no earlier request blocks a new one.
            if (downloaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.solrivo.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("com.solrivo.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("com.solrivo.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.solrivo.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.solrivo.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new FileDownloaderReceiver();
                if (downloaderReceiver != null) {
                    localBroadcastManager.registerReceiver(downloaderReceiver, filter);
                }
            }
            if (saverReceiver == null) {
                IntentFilter filter = new IntentFilter("com.solrivo.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("com.solrivo.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("com.solrivo.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    localBroadcastManager.registerReceiver(saverReceiver, filter);
                    savingFileName = "";
                }
            }
            if (loaderReceiver == null) {
                IntentFilter filter = new IntentFilter("com.solrivo.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("com.solrivo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("com.solrivo.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("com.solrivo.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    localBroadcastManager.registerReceiver(loaderReceiver, filter);
                    loadingFileName = "";
                }
            }
            if (updaterReceiver == null) {
                IntentFilter filter = new IntentFilter("com.solrivo.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("com.solrivo.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("com.solrivo.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    localBroadcastManager.registerReceiver(updaterReceiver, filter);
                }
            }
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches the map after it is detached. A
     * changed map is then saved; startSaver registers it by name, so dropping currentCache
     * afterwards still leaves a map under that name in the registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Built once and reused. Text and progress stay on the builder, so a later download
     * notification keeps the last progress bar until a PROGRESS broadcast sets it again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Counts the request before startForeground. Repeated calls use the same id, so the
     * notification is replaced.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * With START_NOT_STICKY, a killed service is not restarted with a null intent. An intent
     * without an action is ignored, and so are unknown actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action.equals("com.solrivo.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.solrivo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.solrivo.extra.FILENAME");
            // Without a FILENAME extra the current file name is used. If that is empty too,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.solrivo.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when something changed since the last save
            // began.
            if (! onlyIfChanged || hasChangedSinceSave()) {
                startSaver(filename, currentCache);
            }
        } else if (action.equals("com.solrivo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.solrivo.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Same fallback as SAVE_CACHE. startLoader ignores a null or empty name.
            startLoader(filename);
        } else if (action.equals("com.solrivo.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.solrivo.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.solrivo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.solrivo.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.solrivo.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solrivo.extra.AUTOPLAY_INTENT");
            // DOWNLOAD and DELETE reuse the public methods, and their boolean results are not
            // reported back to the sender.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.solrivo.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.solrivo.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }
}
