/*
 * Keeps one current audio cache map per service instance plus a static registry of maps by cache
 * filename, and drives separate loader, saver, updater and downloader services through intents
 * whose results return as local broadcasts to four inner receivers. Selecting a file saves the old
 * map and either reuses a registered map or loads the new file, and a finished load folds in the
 * entries gathered while it ran. Every download request raises a counter that keeps the service in
 * the foreground, and each result lowers it. When the counter reaches zero, any change newer than
 * the last confirmed save is written out. Status changes and results are rebroadcast under this
 * service's own actions.
 */
package com.velvevia.maher_zain.full_offline;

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

/*
 * AudioCacheService
 *
 * Central cache orchestration and broadcast bridge for audio offline storage.
 * The service:
 * - starts/stops foreground download notifications
 * - routes commands to FileDownloader/AudioCacheLoader/AudioCacheSaver/AudioCacheUpdater
 * - maintains current cache handle for status reads and updates
 * - publishes local broadcasts about cache changes
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static, so every instance of the service shares it. It is created lazily by registerCache
     * and keyed by cache filename, and getCache returns null until the first registration. A
     * ConcurrentHashMap rejects null keys and values, which is why registerCache removes the entry
     * instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> cacheMapRegistry;
    /**
     * Wall-clock millis at which the last confirmed save was started, copied from pendingSaveTime
     * by the SAVED handler. It starts at 0, so any change counts as unsaved until a first save is
     * confirmed.
     */
    private long lastSaveTime;
    /**
     * Set to the current time by every status change reported by the current map and by each
     * handled LOADED result. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Obtained in onCreate. Every broadcast helper and the status listener use it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads currently holding the foreground notification.
     * showForegroundNotification raises it and finishDownload lowers it, clamping at 0 so a
     * surplus result cannot drive it negative.
     */
    private int activeDownloadCount;
    /**
     * Name the current map is bound to. It stays empty until the first selectCacheFile, and that
     * empty value makes the first selection keep the entries gathered so far instead of saving
     * them under a name.
     */
    private String currentFilename = "";
    /**
     * File to load once the save in flight ends. The saver receiver loads and clears it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it loads that name directly.
     */
    private String nextFilename = "";
    /**
     * Cache filename whose save is in flight. startSaver refuses another save of the same name
     * until a saver broadcast for it resets this to empty, and saver broadcasts naming other files
     * are ignored.
     */
    private String pendingSaveFilename;
    /**
     * Time the pending save was started. It becomes lastSaveTime only once that save reports
     * SAVED.
     */
    private long pendingSaveTime;
    /**
     * Filename of the plain load in progress, set by loadFile. It blocks a second load of the same
     * name and lets the loader receiver ignore CANCELLED, FILE_NOT_FOUND and ERROR results for
     * other files.
     */
    private String loadingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs handed to the downloader and not yet finished. The set is null rather than empty when
     * nothing is pending, and isPendingDownload treats null as no match. Results use it to decide
     * whether they end a download this service is counting.
     */
    private Set<String> pendingDownloads;
    private StatusListener externalListener;

    /**
     * Given to every map this service creates or adopts, so deletions done by the map itself are
     * reported. Success becomes a DELETED broadcast with the URI and path. Failure becomes an
     * ERROR broadcast whose localized message includes the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = (fromUri, toPath, success) -> {
        if (success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            String message = getString(R.string.unable_to_delete_file, toPath);
            broadcastErrorMessage(fromUri, message);
        }
    };
    /**
     * Created at construction so the field is non-null before onCreate. onCreate replaces it only
     * if it is null or the shared EMPTY map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
    /**
     * Counts each status change of the current map as unsaved through lastChangeTime. It then
     * rebroadcasts the change as STATUS_CHANGE with the status enum's name and the URI, and only
     * after that calls the optional external listener.
     */
    private StatusListener cacheStatusListener = (fromUri, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.STATUS", status.name());
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
        if (externalListener != null) {
            externalListener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Capacity argument for every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Binds or unbinds a map to a cache filename in the static registry. Null or empty filenames
     * are ignored, and a null cache removes the binding. Registering the same name again replaces
     * the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMapRegistry == null) {
                cacheMapRegistry = new ConcurrentHashMap<>();
            }
            if (cacheMapRegistry != null) {
                if (cache != null) {
                    cacheMapRegistry.put(filename, cache);
                } else {
                    cacheMapRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns AudioCacheMap for given filename, or null.
     */
    public static AudioCacheMap getCache(String filename) {
        // Null or empty names return null before the registry is touched, so callers need only one
        // null check.
        if (filename == null || filename.length() == 0) {
            return null;
        }
        if (cacheMapRegistry == null) {
            return null;
        }
        return cacheMapRegistry.get(filename);
    }

    /**
     * Records in private preferences that a cache file could not be found for a merge.
     * mergeAndDeleteCache reads the same notfound_ key and skips later merge requests for that
     * name. apply stores the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns the last path segment for the progress notification text. A forward slash takes
     * precedence, and a backslash is used only when there is no slash at all. Example: a/b\c.mp3
     * gives b\c.mp3, c:\x.mp3 gives x.mp3, and a name with neither separator comes back unchanged.
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        int slashIndex = filePath.lastIndexOf('/');
        if (slashIndex < 0) {
            slashIndex = filePath.lastIndexOf('\\');
        }
        return slashIndex >= 0 ? filePath.substring(slashIndex + 1) : filePath;
    }

    /**
     * Registers the map under filename so the saver service, which receives only the name, can
     * fetch it through getCache. Registration must happen before the service starts. A request for
     * a file whose save is already in flight returns early, so it is dropped rather than queued.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (filename.equals(pendingSaveFilename)) {
                return;
            }
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            serviceIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME", filename);
            pendingSaveFilename = filename;
            // Taken before the save begins. A change made after this moment is newer than the save
            // time that SAVED later records, so it stays unsaved.
            pendingSaveTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Always saves the current map, whatever filename is given. A SAVE_CACHE naming another file
     * therefore writes the current entries under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Starts the loader for filename unless a plain load of that same name is already in progress.
     * Merge requests from mergeAndDeleteCache start the loader themselves and bypass this guard. A
     * name queued as nextFilename is cleared here so it is not loaded twice.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started with plain startService, while the saver and updater are started as
            // foreground services.
            startService(serviceIntent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * Makes filename the current cache file. If nothing is registered under it, an empty cache
     * becomes current right away, or with mergePrevious the current one keeps its entries, and the
     * file is loaded in the background. The LOADED broadcast later calls this again with
     * mergePrevious true, which merges into the registered instance only if it is a different
     * object.
     */
    private void setCurrentFile(String filename, boolean mergePrevious) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // Create a new AudioCacheMap, unless the entries gathered so far are to be merged
            if (!mergePrevious || currentCache == null) {
                currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), cacheDeleteListener);
            }
            currentCache.statusListener = cacheStatusListener;
            // Registering before loadFile lets the later LOADED handler find this same object
            // under the name. If a different map is registered under it by then, the entries here
            // are merged into that map.
            registerCache(filename, currentCache);
            // Start loading the filename
            loadFile(filename);
        } else {
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = cacheStatusListener;
            // Worked case: the map read from disk is registered as B while current is A, holding
            // entries added since the selection. B.mergeFrom(A) keeps both, and B becomes current.
            // If A itself is still the registered map, the identity check skips a self-merge.
            if (mergePrevious && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set on both paths, so currentFilename names the file even while its load is still
        // running. The LOADED handler adopts a loaded map only if its name still matches this.
        currentFilename = filename;
    }

    /**
     * Handles a merge-and-delete load result. The map registered for filename absorbs the current
     * entries, becomes current and is registered under the current filename. The source file is
     * then deleted, flagged as not found and dropped from the registry, so later merge requests
     * for it are skipped. Returns false and does nothing when filename is empty, is the current
     * file, or has no registered map.
     */
    private boolean mergeCacheFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cache = getCache(filename);
            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = cacheDeleteListener;
                    cache.statusListener = cacheStatusListener;
                    if (cache != currentCache && currentCache != null) {
                        cache.mergeFrom(currentCache);
                    }
                    currentCache = cache;
                    registerCache(currentFilename, currentCache);
                }
                // getFileStreamPath resolves the name in the app's private files directory. The
                // delete runs as a background task and its outcome is not reported.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Result is ignored
                        }
                    });
                    task.execute(filePath);
                }
                // Flagged even when no file existed on disk, so later merge requests for the name
                // stop at the preference check.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0) {
                    if (cacheMapRegistry != null) {
                        cacheMapRegistry.remove(filename);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * confirmed save. It runs when the last counted download ends and in onDestroy. With an empty
     * currentFilename, startSaver ignores the call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Asks AudioCacheUpdater to mark a downloaded item in another cache file
     */
    private void startUpdater(String cacheFilename, String fromUri, String toPath, Intent sourceIntent) {
        // All three names must be non-empty. The downloader's extras, including AUTOPLAY and
        // AUTOPLAY_INTENT, are copied first. The explicit cache filename, KEY and PATH are written
        // afterwards, so they replace any same-named extras. The updater's SAVED broadcast carries
        // these back so the updater receiver can end the download and fire autoplay.
        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.velvevia.maher_zain.full_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null) {
                updaterIntent.putExtras(sourceIntent.getExtras());
            }
            updaterIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.KEY", fromUri);
            updaterIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Drops the URI and resets the set to null once it is empty, returning to the state before any
     * download.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Wall-clock comparison. A change at 1000 ms after a save started at 900 ms is unsaved.
     * lastSaveTime moves to the time the save started only when a save of pendingSaveFilename
     * reports SAVED, so changes made while it was in flight stay unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Generic ERROR broadcast with an empty FILE and no message, so receivers cannot tell which
     * file or item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk, so listeners
     * can tell that no transfer took place.
     */
    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast that carries a message. The FILE extra holds whatever the caller passes,
     * which is the item URI in every caller here.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load is adopted and after a successful merge. In the merge case the name
     * is the merged-away file, not the current one.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves. The FILENAME extra is the only thing that
     * tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the downloader receiver when the current map knows the item, and by the updater
     * receiver once another cache file has recorded the download. A download started for another
     * file whose URI the current map also holds can therefore produce it twice.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for the map's own deletions through cacheDeleteListener and by deleteCachedFile
     * after its background delete succeeds.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velvevia.maher_zain.full_offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns an empty string when there is no current map, which happens only after onDestroy.
     */
    @Override
    public final String getItemDetail(String fromUri) {
        if (currentCache != null) {
            return currentCache.getDetail(fromUri);
        }
        return "";
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE. Its LOADED result goes to
     * mergeCacheFile, which folds the current entries into that file's map and deletes the file.
     * Names flagged as not found are skipped, and so is the current file. loadingFilename is not
     * set, so this neither blocks nor is blocked by a plain load.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                // A previous FILE_NOT_FOUND for a merge set this flag, and asking again would only
                // repeat the miss.
                if (prefs != null && prefs.getBoolean("notfound_" + filename, false)) {
                    return;
                }
            }
            if (!filename.equals(currentFilename)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME", filename);
                serviceIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.MERGE_AND_DELETE", true);
                startService(serviceIntent);
            }
        }
    }

    @Override
    public final void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, size);
        }
    }

    /**
     * Plain request: reuse a cached file if present, with no autoplay.
     */
    @Override
    public final boolean startDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Switches the current map to filename, and selecting the current name does nothing. The first
     * selection, while currentFilename is still empty, keeps the entries gathered so far and
     * registers them under the new name without saving. Every later switch registers and saves the
     * old map under its old name, then reuses a registered map or starts an empty one and loads
     * the file.
     */
    @Override
    public final void selectCacheFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }
                // Re-registering keeps the old map reachable by name for the saver. It also lets a
                // later selection of the old file reuse that map without a reload.
                registerCache(currentFilename, currentCache);
                saveCache(currentFilename);
            }
            setCurrentFile(filename, false);
        }
    }

    /**
     * Only items that the current map shows as QUEUED or DOWNLOADING are sent to the downloader.
     * Any CANCELLED broadcast it sends back is handled by FileDownloaderReceiver, which updates
     * the status and the counter.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.velvevia.maher_zain.full_offline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.velvevia.maher_zain.full_offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.velvevia.maher_zain.full_offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final void setItemStatusAt(String fromUri, int size, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(fromUri, size, status);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    /**
     * Start downloading a new audio item
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overwriteFile, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true for an already pending, already cached or newly started download. It
        // returns false only when there is no current map, the URI is null or empty, or storage is
        // unavailable. A URI that is already pending returns before the notification and the
        // counter are touched.
        if (isPendingDownload(fromUri)) {
            // Download already queued
            return true;
        }
        // Every call that gets past the pending check raises activeDownloadCount through
        // showForegroundNotification. The already-cached and failure paths below lower it again
        // through finishDownload, as the downloader's results do for a started download.
        Notification notification = getDownloadNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        if (currentCache != null && fromUri != null) {
            if (fromUri.length() > 0) {
                // With overwriteFile false, a cached entry whose file still exists is reused and
                // marked READY. If the file has gone, the code falls through and downloads it to a
                // freshly created path.
                if (!overwriteFile && currentCache.isCached(fromUri)) {
                    String filePath = currentCache.getFilePath(fromUri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, filePath);
                        finishDownload();
                        return true;
                    }
                }
                // Start download service Intent
                if (StorageUtils.isAvailable()) {
                    // QUEUED lets cancelDownload act on the item before the downloader reports
                    // DOWNLOADING.
                    currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    //noinspection ResultOfMethodCallIgnored
                    new File(currentCache.getDirectory()).mkdirs();
                    // A new target path is created and stored in the entry before the intent is
                    // built, and the intent reads it back from the map.
                    String toPath = currentCache.createFilePath(fromUri);
                    currentCache.setFilePath(fromUri, toPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    downloadIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY", autoplay);
                    // The cache filename travels with the download. A result arriving after
                    // another file was selected can then be routed to the updater for the file it
                    // belongs to.
                    downloadIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // OVERWRITE is passed as false whatever overwriteFile was. overwriteFile only
                    // decides, above, whether an existing cached file is reused.
                    downloadIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.velvevia.maher_zain.full_offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloadIntent);
                    // Marked pending after the service is started, so a repeated request for the
                    // URI returns early at the top while this one runs. Its DOWNLOADED, CANCELLED
                    // or ERROR result removes the mark.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        finishDownload();
        return false;
    }

    @Override
    public final void setItemPinned(String fromUri, boolean pin) {
        if (currentCache != null) {
            currentCache.setPinned(fromUri, pin);
        }
    }

    /**
     * Delete an actual file from cache directory but keep record of the audio file's path
     */
    @Override
    public final boolean deleteCachedFile(String fromUri) {
        // Returns true when the item is cached, even before the background delete finishes and
        // even if that delete later fails. Returns false when there is no map, no URI, no
        // available storage, or no cached item. A cached item without a path counts as done and
        // its status is left as it was.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (StorageUtils.isAvailable()) {
                if (currentCache.isCached(fromUri)) {
                    String filePath = currentCache.getFilePath(fromUri);
                    if (filePath == null || filePath.length() <= 0) {
                        return true;
                    }
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The result goes to the cache the entry is in, also when the service is
                        // destroyed before the delete is done.
                        AudioCacheMap cache = currentCache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cache.setPinned(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, filePath);
                                    broadcastErrorMessage(fromUri, message);
                                }
                            }
                        });
                        task.execute(filePath);
                    } else {
                        // The file is already gone, so the entry is unpinned and reset at once,
                        // without a DELETED broadcast.
                        currentCache.setPinned(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // After onDestroy there is no map, and an empty item is returned instead of null.
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasCacheEntry(String fromUri) {
        return currentCache != null && currentCache.hasEntry(fromUri);
    }

    @Override
    public final boolean isCachedItem(String fromUri) {
        return currentCache != null && currentCache.isCached(fromUri);
    }

    @Override
    public final String getCachedFilePath(String fromUri) {
        return currentCache != null ? currentCache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * A null set and a null URI both count as not pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Built once and reused, so progress updates change only the text and progress of the same
     * notification. The audio_cache channel id matches the channel onCreate creates on Android O
     * and later. setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading));
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setTicker("");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Ends one counted download. When the last one ends, pending changes are saved first, and then
     * stopForeground(true) removes the notification.
     */
    private void finishDownload() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            // Save pending cache changes
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Every download uses the same notification id, so each call replaces the one notification
     * already shown. The counter, not the notification, tracks how many downloads are active.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder built around this instance, so bound clients can call the AudioCacheApi
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before everything below that broadcasts or registers receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. Low importance and disabled lights,
        // vibration and badge keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY map with a private one, so the listener assigned next lands on
        // a map this service owns.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered once per creation and unregistered in onDestroy. Each filter
        // lists exactly the actions its inner receiver handles.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevia.maher_zain.full_offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvevia.maher_zain.full_offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvevia.maher_zain.full_offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared so that no stale name blocks startSaver or matches a saver broadcast.
                pendingSaveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevia.maher_zain.full_offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvevia.maher_zain.full_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velvevia.maher_zain.full_offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvevia.maher_zain.full_offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared so that no stale name blocks loadFile or matches a loader broadcast.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvevia.maher_zain.full_offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velvevia.maher_zain.full_offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velvevia.maher_zain.full_offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives during teardown. The final save
        // still uses currentCache. Only afterwards are its listeners detached and the map dropped,
        // so it no longer calls back into this service.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches started commands by action. START and SET_ITEM return without work, and unknown
     * actions are ignored. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME
     * is given. DOWNLOAD and DELETE forward to startDownload and deleteCachedFile.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM need no further handling
        if (!action.equals("com.velvevia.maher_zain.full_offline.AudioCache.action.START")) {
            if (action.equals("com.velvevia.maher_zain.full_offline.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED the save happens only when hasUnsavedChanges is true;
                // without it the save always happens. In both cases the current map is written
                // under the chosen name.
                if (!intent.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.velvevia.maher_zain.full_offline.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
                loadFile((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0
                        ? currentFilename : filename);
            } else if (!action.equals("com.velvevia.maher_zain.full_offline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.velvevia.maher_zain.full_offline.AudioCache.action.DOWNLOAD")) {
                    startDownload(intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI"),
                            intent.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY_INTENT"));
                } else if (action.equals("com.velvevia.maher_zain.full_offline.AudioCache.action.DELETE")) {
                    deleteCachedFile(intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI"));
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles loader results. A plain LOADED is adopted only if its name is still the current
     * file, so a load that finishes after another file was selected is dropped. Merge results go
     * to mergeCacheFile. For a merge, FILE_NOT_FOUND only sets the not-found flag and ERROR is
     * ignored. For plain loads, CANCELLED, FILE_NOT_FOUND and ERROR count only when they name
     * loadingFilename.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvevia.maher_zain.full_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCacheFile(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // mergePrevious true folds the entries created while the load ran into the
                        // loaded map.
                        setCurrentFile(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        // Counted as a change, so the next saveIfChanged writes the merged
                        // entries.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.velvevia.maher_zain.full_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.velvevia.maher_zain.full_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.velvevia.maher_zain.full_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Matches saver results against pendingSaveFilename. All three outcomes clear the pending name
     * so a new save can start, and all three start a queued nextFilename load. Only SAVED advances
     * lastSaveTime and sends this service's own SAVED broadcast.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvevia.maher_zain.full_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    // Only a confirmed save advances lastSaveTime, to when it started. Cancelled or
                    // failed saves leave changes counted as unsaved.
                    lastSaveTime = pendingSaveTime;
                    Intent saverIntent = new Intent();
                    saverIntent.setAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.SAVED");
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saverIntent);
                    pendingSaveFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        // Start loading requested file
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.velvevia.maher_zain.full_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        // Start loading requested file
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.velvevia.maher_zain.full_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFilename)) {
                    broadcastError();
                    pendingSaveFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        // Start loading requested file
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of recording a download in a cache file that was not current. SAVED
     * fires the autoplay intent carried over from the downloader extras and reports DOWNLOADED.
     * The counter is lowered only if the URI is still pending, because the downloader receiver may
     * already have ended that download. CANCELLED and ERROR only end a download that is still
     * pending.
     */
    @SuppressWarnings("WeakerAccess")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvevia.maher_zain.full_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // A PendingIntent that was cancelled only skips autoplay, and the
                            // download is still reported below.
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.velvevia.maher_zain.full_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            } else if ("com.velvevia.maher_zain.full_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Routes downloader results by the cache filename the download was started under. An item is
     * updated in the current map when that name is the current file or the current map has an
     * entry for the URI. Otherwise only the pending bookkeeping and, for DOWNLOADED, the updater
     * for the original file are involved.
     */
    @SuppressWarnings("WeakerAccess")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.AUDIO_CACHE_FILENAME");
            // With a null filename, every result depends on the current map having an entry for
            // the URI.
            boolean isCurrentFile = (filename != null && filename.equals(currentFilename));
            if ("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Re-adding a URI already pending from startDownload changes nothing. It
                        // also marks as pending a download that the current map knows about but
                        // that was not started through startDownload here.
                        addPendingDownload(fromUri);
                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.velvevia.maher_zain.full_offline.AudioCache.broadcast.DOWNLOADING");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.velvevia.maher_zain.full_offline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadIntent);
                    }
                }
            }
            if ("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.TO_PATH");
                        // Mark item as downloaded
                        currentCache.setPinned(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.velvevia.maher_zain.full_offline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before removePendingDownload clears the URI, because afterwards
                        // the pending check would always be false. A result for the current file
                        // ends a counted download even if this instance never marked it pending.
                        boolean shouldFinish = isCurrentFile || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (shouldFinish) {
                            finishDownload();
                        }
                    }
                    // Runs whether or not the current map also took the result, so an item known
                    // to both files is marked in both.
                    if (!isCurrentFile) {
                        // Record the download in the cache file it was started for
                        String toPath = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasEntry(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.velvevia.maher_zain.full_offline.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.velvevia.maher_zain.full_offline.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.TO_PATH");
                        // Only the last path segment is shown as text; for example,
                        // /data/files/song.mp3 shows song.mp3.
                        String message = toPath != null ? fileNameOf(toPath) : "";
                        Notification notification = getDownloadNotificationBuilder()
                                .setContentText(message)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted with the same id as startForeground, so it updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasEntry(fromUri)) {
                        // Recorded on the current map whenever that map knows the URI, even for a
                        // download started for another file.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // Also ends a download started for another cache file that the current one
                    // has no entry for.
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.velvevia.maher_zain.full_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasEntry(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.velvevia.maher_zain.full_offline.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // A non-empty downloader message is forwarded with the URI as FILE.
                            // Otherwise broadcastError sends an empty FILE.
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }
                    }
                    // Same bookkeeping as for CANCELLED: the status above changes only if the
                    // current map knows the item, and the counter drops only for a download of the
                    // current file or one still pending.
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

}
