/*
 * Downloads audio files into an on-disk cache, tracks each item's status, progress and metadata in
 * an AudioCacheMap, and persists that map to named cache files through separate loader, saver and
 * updater services. Requests arrive as start intents in onStartCommand or as direct calls from a
 * bound client. Work is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater by intent, and their outcomes come back through four local broadcast receivers
 * registered in onCreate, which update the map and send the service's own AudioCache broadcasts. A
 * static spool maps cache file names to maps; startSave puts the map there before starting the
 * saver, which receives only the name. A download counter and a pending-URL set keep a foreground
 * notification up, and when the counter reaches zero any unsaved state is saved and foreground
 * mode ends.
 */
package com.dj.gededawa.laguremixoffline;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

////////////////////////////////////////////////////////////////////////////////
// Service to download and keep a cache of audio files
// Provides information for each file: meta data, download status, progress...
// Cached map is stored as a file and reloaded from it
////////////////////////////////////////////////////////////////////////////////
public class AudioCacheService extends Service implements CacheSyncTask {

    /**
     * Start time of the last save the saver confirmed; it starts at 0, so any recorded activity
     * counts as unsaved until a save succeeds.
     */
    private long lastSaveTime;
    /**
     * Bumped by status changes, position changes, loads and merges; hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastActivityTime;
    private long saveStartTime; // when the save in flight started
    /**
     * Name of the load in flight, used by load() to refuse a duplicate; the loader receiver clears
     * it when it handles an outcome for that name, and onCreate and onDestroy reset it.
     */
    private String loadingFile;
    /**
     * Holds a single name: starting a save of another file replaces it, after which the saver
     * receiver acts only on broadcasts for the newer name; closeCache keeps this name's spool
     * entry while it is set.
     */
    private String savingFile;

    /**
     * Empty when no cache is selected; SAVE_CACHE and LOAD_CACHE fall back to it, and each
     * download is tagged with it so results can be routed to the right cache.
     */
    String currentFile = ""; // selected cache file
    /**
     * Load to start once the current save reports SAVED, CANCELLED or ERROR; load() and the loader
     * receiver clear it when they handle the same name.
     */
    private String queuedLoad = "";

    /**
     * Built once by getNotificationBuilder and reused, so PROGRESS updates rewrite the
     * notification that startForeground posted.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URLs whose download outcome is still awaited, added by download() and by DOWNLOADING
     * broadcasts; set to null whenever it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of startForeground calls not yet matched by finishDownload; finishDownload never lets
     * it go below 0.
     */
    private int activeDownloads;

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so entries outlive a service instance; the ConcurrentHashMap is created on the first
     * putCache.
     */
    static private Map<String, AudioCacheMap> caches;

    /**
     * A null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
     * values; an empty or null name is ignored.
     */
    static public void putCache (String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches != null) {
            if (map != null) caches.put(filename, map);
            else caches.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before the first putCache, or when nothing is stored under
     * the name.
     */
    static public AudioCacheMap getCache (String filename) {
        if (filename == null || filename.length() <= 0) return null;
        return (caches != null ? caches.get(filename) : null);
    }

    /**
     * Persists the flag under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences, so a cache file named "a.cache" is stored as "notfound_a.cache"; apply() writes
     * in the background.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putBoolean("notfound_" + filename, true);
        prefsEditor.apply();
    }

    /**
     * Reads the flag that markNotFound writes, defaulting to false; an empty name is always
     * reported as found.
     */
    static boolean isNotFound (Context context, String filename) {
        if (filename.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        return (prefs != null ? prefs.getBoolean("notfound_" + filename, false) : false);
    }

    /**
     * Example: a save starts at 1000, the map changes at 1200, and SAVED then sets lastSaveTime to
     * 1000; 1200 > 1000, so the change still counts as unsaved.
     */
    private boolean hasUnsavedChanges () {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Always targets currentFile; startSave does nothing when that name is empty or is already
     * being saved.
     */
    private void saveIfDirty () {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Called by cacheCallback after the STATUS_CHANGE broadcast has been sent.
     */
    StatusListener statusListener; // external status listener
    /**
     * Attached to every map this service adopts, so deletions the map reports become DELETED
     * broadcasts and failures become ERROR broadcasts carrying the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult (String key, String path, boolean deleted) {
            // Notify about file or meta data item removal
            if (deleted) broadcastDeleted(key, path);

            // Notify about error
            else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * CacheSyncTask hook that forwards to the selected map; after onDestroy has set cacheMap to
     * null it does nothing.
     */
    @Override
    public final void setStatus (String key, CacheItem.Status state) {
        if (cacheMap != null) cacheMap.setStatus(key, state);
    }
    /**
     * Forwards progress to the selected map in the same way, and also does nothing once the map is
     * null.
     */
    @Override
    public final void setProgress (String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }
    /**
     * Field initializers run in textual order, so mapListener above is already set when this map
     * is built; statusListener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener); // keeps track of status and meta data
    /**
     * Each status change marks unsaved activity, broadcasts STATUS_CHANGE with the status name and
     * URL key, then notifies the external listener.
     */
    private StatusListener cacheCallback = new CacheSyncTask.StatusListener() {
        @Override
        public final void onStatusChanged (String key, CacheItem.Status state) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dj.gededawa.laguremixoffline.extra.STATUS", state.name());
            intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Saves the selected map under the given name, which may differ from currentFile.
     */
    final void save (String filename) {
        startSave(filename, cacheMap);
    }
    /**
     * Puts the map in the spool before starting the saver so it can be found under that name;
     * saveStartTime is captured here because SAVED later copies it into lastSaveTime.
     */
    private void startSave (String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        if (filename.equals(savingFile)) return; // currently saving changes
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, map);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        // ContextCompat starts a foreground service on API 26 and later and a plain service before
        // that.
        ContextCompat.startForegroundService(this, intent);
    }

    // Merge current cache into the cache loaded from another file and delete that file
    private boolean mergeCache (String filename) {
        // Returns false for an empty name, for the selected file, or when no map is in the spool
        // under that name; otherwise it adopts the other map, folds the current entries into it,
        // deletes the old file and returns true.
        if (filename == null || filename.length() <= 0) return false;
        if (filename.equals(currentFile)) return false; // merge is for other cache

        // Get hold of other cache
        AudioCacheMap otherCache = getCache(filename);
        // Only a map already placed in the spool under this name can be merged.
        if (otherCache == null) return false; // nothing to merge

        // Merge current map settings
        if (otherCache != null) {

            // Change cache ownership
            otherCache.mapListener = mapListener;
            // Reassigning both listeners routes the adopted map's deletions and status changes to
            // this service; the merged map then becomes cacheMap and is stored under currentFile,
            // so the next save writes it to the selected file.
            otherCache.statusListener = cacheCallback;

            // Merge current map entries
            if (otherCache != cacheMap && cacheMap != null) otherCache.mergeFrom(cacheMap);

            // Keep new cache
            cacheMap = otherCache;

            // Keep in cache spool if not already done
            putCache(currentFile, cacheMap);
        }

        // Remove old file
        File oldFile = getFileStreamPath(filename);
        // getFileStreamPath resolves the name inside the app's private files directory; the
        // deletion runs asynchronously and its result is ignored.
        String oldPath = oldFile.getAbsolutePath();
        if (oldFile.exists()) new FileDeleteTask(new FileDeleteTask.Listener() {
            @Override
            public void onDone(boolean deleted) {}
        }).execute(oldPath);

        // Remember that file is deleted
        markNotFound(this, filename);

        // Remove from spool if present
        if ((filename != null) && (filename.length() > 0)) {
            // The spool entry is dropped after markNotFound has run, so isCacheLoaded still
            // reports the name as handled.
            if (caches != null) caches.remove(filename);
        }
        // True means the merge happened; the file deletion may still be running or may have
        // failed.
        return true;
    }

    /**
     * Starts AudioCacheLoader as a plain service; the result arrives through
     * AudioCacheLoaderReceiver, which clears loadingFile.
     */
    final void load(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFile)) return; // currently loading file
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // The queued load is being started now, so it must not run again when the next save
        // finishes.
        if (filename.equals(queuedLoad)) queuedLoad = "";
    }
    /**
     * With no map in the spool, an empty map is registered and a load is started; when LOADED
     * arrives for this name the receiver calls selectCache(filename, true), which takes the other
     * branch and merges this interim map into whatever map the spool then holds under the name.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap fileMap = getCache(filename);
        // Being in the spool means the map was created here, loaded, or kept after a save.
        if (fileMap == null) { // not cached in mem or read from file
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheCallback;
            AudioCacheService.putCache(filename, cacheMap);

            // Load cache file
            load(filename);
        }
        else {
            // Rebinding both listeners makes a map taken from the spool report to this service.
            fileMap.mapListener = mapListener;
            fileMap.statusListener = cacheCallback;

            // Merge map from current cache
            if (merge && cacheMap != null && fileMap != cacheMap) fileMap.mergeFrom(cacheMap);
            // With merge false the previous map's entries are simply left behind.
            cacheMap = fileMap;
        }
        // Set on both paths, so the loader's later LOADED broadcast for this name matches
        // currentFile and takes the interactive branch.
        currentFile = filename;
    }
    /**
     * Drops a cache file from the spool once it is no longer selected; one that is still being
     * saved stays until the saver has written it.
     */
    final void closeCache(String filename) {
        // cacheMap is left as it is; only the name is cleared, so later downloads are tagged with
        // an empty cache name.
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(currentFile)) currentFile = "";
        if (!filename.equals(savingFile)) putCache(filename, null);
    }
    /**
     * True when the file is in the spool, or is known to be gone, so that merges skip it.
     */
    static boolean isCacheLoaded(Context context, String filename) {
        return getCache(filename) != null || isNotFound(context, filename);
    }
    /**
     * Records where playback of the item's track is to resume.
     */
    final void setPosition(CacheItem item, int position) {
        // Returns early for a null item or an unchanged position, so repeated calls with the same
        // value do not mark the cache unsaved.
        if (item == null || item.position == position) return;
        item.position = position;
        lastActivityTime = System.currentTimeMillis();
    }
    /**
     * The "audio_cache" channel id must match the channel created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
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
     * False for a null name and whenever the set is null, meaning empty.
     */
    final boolean isPending (String filename) {
        return (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
    }
    private void addPending (String filename) {
        // The support-library ArraySet is created on first use.
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(filename);
    }
    /**
     * Dropping the empty set keeps "null" and "empty" as one state, which isPending relies on.
     */
    private void removePending (String filename) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(filename);
            if (pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }
    /**
     * Example: with two downloads active the first finish leaves 1 and does nothing more; the
     * second reaches 0, saves if dirty and removes the notification through stopForeground(true).
     */
    private void finishDownload () {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfDirty();
            // Stop foreground service
            stopForeground(true);
        }
    }
    /**
     * Returns true when the URL is already pending, is already cached on disk, or a download was
     * started; false for a missing map or URL, or when caching is disabled.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null tests; isPending returns false for a null URL, so such a call
        // still reaches the false return.
        if (isPending(url)) return true; // already downloading

        if (cacheMap == null || url == null || url.length() <= 0) return false;

        // Avoid redownload
        if (!overwrite && cacheMap.isCached(url)) {
            // A cached entry whose file still exists is marked READY and announced with
            // ALREADY_IN_CACHE, without a notification or a pending entry; if the file is gone the
            // URL is downloaded again.
            String path = cacheMap.getFilePath(url);
            if (new File(path).exists()) {
                cacheMap.setStatus(url, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI", url);
                intent.putExtra("com.dj.gededawa.laguremixoffline.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // Skip if we have caching disabled
        if (!CacheSettings.isEnabled()) return false;

        // Show down-loading notification with foreground service
        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
        // Content text starts empty; PROGRESS broadcasts later fill in the file name and progress
        // bar.
        Notification notification = notificationBuilder.setContentText("").build(); // no title yet
        // Counted before startForeground, and paired with the finishDownload that runs when the
        // downloader or updater reports an outcome for this URL.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        // Start file download
        cacheMap.setStatus(url, CacheItem.Status.QUEUED);
        // Ensures the cache directory exists; the mkdirs result is not checked.
        new File(cacheMap.getDirectory()).mkdirs();
        // The map records a temporary path for the URL, while the downloader is told the final
        // file path through TO_PATH.
        String path = cacheMap.newTempPath(url);
        cacheMap.setTempPath(url, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI", url);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.TO_PATH", cacheMap.getFilePath(url));
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY", autoplay);
        // The download is tagged with the selected cache name so the receiver can tell whether the
        // result belongs to the current map or must go through AudioCacheUpdater.
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.dj.gededawa.laguremixoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        // Added after the start request; the downloader's broadcasts are delivered later through
        // the main looper.
        addPending(url);
        return true;
    }
    /**
     * Never overwrites and never autoplays, so a URL whose file is already on disk only gets its
     * READY status and ALREADY_IN_CACHE broadcast.
     */
    public final boolean downloadIfMissing(String url) {
        return download(url, false, false, null);
    }
    /**
     * Examples: "/a/b/x.mp3" gives "x.mp3", "C:\d\y.mp3" gives "y.mp3", a name with no separator
     * is returned unchanged, and null gives "".
     */
    private static String baseName(String path) {
        if (path == null) return "";
        int i = path.lastIndexOf('/');
        // A backslash is only looked for when the path contains no forward slash.
        if (i < 0) i = path.lastIndexOf('\\');
        if (i >= 0) path = path.substring(i + 1);
        return path;
    }
    /**
     * Returns false when the map or URL is missing, caching is disabled, or the URL is not cached;
     * true means there was nothing on disk or a deletion was started.
     */
    public final boolean delete(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) return false;

        // Skip if we have caching disabled
        if (!CacheSettings.isEnabled() || !cacheMap.isCached(url)) return false;

        // Starting delete task
        final String key = url;
        final String path = cacheMap.getFilePath(key);
        // A cached entry without a file path has nothing to delete on disk.
        if (path == null || path.length() <= 0) return true; // not in map

        // File may not exist
        if (!new File(path).exists()) {
            // The file is already gone, so the entry is reset to not downloaded and READY without
            // a DELETED broadcast.
            cacheMap.setDownloaded(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
            return true;
        }

        // Start deleting
        new FileDeleteTask(new FileDeleteTask.Listener() {
            @Override
            public void onDone(boolean done) {
                // Runs when the asynchronous delete finishes; the entry is reset only on success,
                // otherwise an ERROR broadcast carries the path.
                if (done) {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastDeleted(key, path);
                }
                else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }).execute(path);
        // True here does not mean the file is gone, only that a deletion was started.
        return true;
    }
    public final CacheItem getItem(String url) {
        // Falls back to CacheItem.empty() once onDestroy has cleared the map, so callers always
        // get an item.
        return (cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty());
    }
    public final boolean containsItem(String url) {
        // False whenever no map is selected.
        return (cacheMap != null ? cacheMap.contains(url) : false);
    }
    public final boolean isCached(String url) {
        return (cacheMap != null ? cacheMap.isCached(url) : false);
    }
    public final String getFilePath(String url) {
        // Returns "" when no map is selected.
        return (cacheMap != null ? cacheMap.getFilePath(url) : "");
    }
    /**
     * Changes only the downloaded flag, not the status or the file on disk.
     */
    public final void setDownloadedFlag (String url, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(url, downloaded);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive this instance through ServiceBinder and call its methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // API 26: register channel with system before posting any notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration; the
            // channel must exist before startForeground posts the download notification on API 26
            // and later.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create new cache if there is none
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the shared EMPTY placeholder with a fresh one.
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Attached here rather than at construction so status changes reach cacheCallback, whose
        // broadcasts need localBroadcastManager from the top of this method.
        cacheMap.statusListener = cacheCallback;

        // Start monitoring file downloads
        if (downloaderReceiver == null) {
            // Every receiver filter below adds CATEGORY_DEFAULT because an intent only matches a
            // filter that lists all of its categories, and these broadcasts are sent with that
            // category.
            IntentFilter intentFilter = new IntentFilter("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Start monitoring cache saves
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.gededawa.laguremixoffline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Clears a stale save name so startSave is not blocked.
            savingFile = "";
        }

        // Start monitoring cache loads
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.gededawa.laguremixoffline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Clears a stale load name so load() is not blocked.
            loadingFile = "";
        }

        // Start monitoring cache updates
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.gededawa.laguremixoffline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.gededawa.laguremixoffline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first; savingFile is reset to "" along the way, so the final
     * saveIfDirty is not blocked by a save that was still in flight, although its outcome is no
     * longer received.
     */
    @Override
    public void onDestroy() {

        // Stop monitoring file downloads
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Stop monitoring cache saves
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // Stop monitoring cache loads
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        // Stop monitoring cache updates
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Don't leave changes unsaved
        saveIfDirty();

        // Detaching the listeners stops a map kept in the static spool from calling back into this
        // destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // With cacheMap null, the delegating getters return their defaults and the setters do
        // nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START only creates or keeps the service running; SET_ITEM is accepted but does nothing.
        String action = intent.getAction();
        if (action.equals("com.dj.gededawa.laguremixoffline.AudioCache.action.START")) {
            // Intentionally empty
        }

        // Save cache immediately
        else if (action.equals("com.dj.gededawa.laguremixoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME");
            // An empty or missing FILENAME falls back to the selected cache, if one is set.
            if ((filename == null || filename.length() <= 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the save runs unconditionally; with it, only when there is
            // unsaved activity.
            if (!intent.getBooleanExtra("com.dj.gededawa.laguremixoffline.extra.ONLY_IF_CHANGED", false)
                || hasUnsavedChanges()) { // may not have unsaved changes
                save(filename);
            }
        }

        // Load specific audio cache
        else if (action.equals("com.dj.gededawa.laguremixoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME");
            if ((filename == null || filename.length() <= 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            // An empty name with no selected cache makes load() return without starting anything.
            load(filename);
        }

        else if (action.equals("com.dj.gededawa.laguremixoffline.AudioCache.action.SET_ITEM")) {
        }

        // Download audio file
        else if (action.equals("com.dj.gededawa.laguremixoffline.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dj.gededawa.laguremixoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY_INTENT");
            // The download's boolean result is not reported back to the sender.
            download(url, overwrite, autoplay, autoplayIntent);
        }

        // Delete cached audio file
        else if (action.equals("com.dj.gededawa.laguremixoffline.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI");
            delete(url);
        }
        // START_NOT_STICKY: after the process is killed the system does not restart the service
        // for these requests.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for download failures and for failed deletions, with the URL key in FILE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after an interactive load or a successful merge.
     */
    final void broadcastLoaded (String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI", file);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent for downloads that finish in the current map and for updater saves.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI", from);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Shared by cancelled saves and cancelled loads, which are told apart only by the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Listens for file downloads
    ////////////////////////////////////////////////////////////////////////////////
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * The local currentFile shadows the field and is true only when the download was tagged
         * with the selected cache name; results tagged with another cache are still applied when
         * their URL is in the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore other cache files
            final String filename = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = (filename != null && filename.equals(AudioCacheService.this.currentFile));

            // The URL joins the pending set even if another instance or another cache started the
            // download.
            if ("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI");
                if (from == null || from.length() <= 0) return;

                // Ignore unless it is current cache or part of current cache
                if (!currentFile && !cacheMap.contains(from)) return; // not part of current cache

                String to = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.TO_PATH");
                cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                addPending(from);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI", from);
                downloadingIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.TO_PATH", to);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }

            // Both branches below can run: a download tagged with another cache whose URL is also
            // in the current map updates this map and is forwarded to the updater.
            if ("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    // Ignore unless it is current cache or part of current cache
                    if (currentFile || cacheMap.contains(from)) {
                        String to = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.TO_PATH");
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // Autoplay if requested
                        if (intent.getBooleanExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try { pendingIntent.send(); }
                                catch (PendingIntent.CanceledException e) {
                                    // No autoplay
                                }
                            }
                        }

                        // Finish ongoing notification
                        boolean decrementActive = (currentFile || isPending(from));
                        removePending(from);
                        broadcastDownloaded(from, to);
                        if (decrementActive) finishDownload();
                    }

                    // Apply download result to cache file and keep in spool
                    if (!currentFile) {
                        String to = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.TO_PATH");
                        // The other cache file is updated through AudioCacheUpdater; if its URL is
                        // not in the current map it stays pending, and the updater receiver ends
                        // its notification.
                        requestCacheUpdate(filename, from, to, intent);
                    }
                }
                return;
            }

            if ("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI");
                if (from == null || from.length() <= 0) return;

                // Ignore unless it is current cache or part of current cache
                if (!currentFile && !cacheMap.contains(from)) return; // not part of current cache

                // Byte counts default to 0 and are cast to int for the progress bar; the update
                // reuses the id passed to startForeground, replacing that notification.
                long loaded = intent.getLongExtra("com.dj.gededawa.laguremixoffline.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.dj.gededawa.laguremixoffline.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.TO_PATH");
                String file = (path != null ? baseName(path) : "");
                Notification notification = getNotificationBuilder()
                        .setContentText(file)
                        .setProgress((int) total, (int) loaded, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI");
                if (from == null || from.length() <= 0) return;

                // Ignore unless it is current cache or part of current cache
                if (!currentFile && !cacheMap.contains(from)) return; // not part of current cache

                // Only the status changes; the downloaded flag is left as it was.
                cacheMap.setStatus(from, CacheItem.Status.CANCELLED);

                // Finish ongoing notification
                if (currentFile || isPending(from)) {
                    removePending(from);
                    finishDownload();
                }
                return;
            }

            if ("com.dj.gededawa.laguremixoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FROM_URI");
                if (from == null || from.length() <= 0) return;

                // Ignore unless it is current cache or part of current cache
                if (!currentFile && !cacheMap.contains(from)) return; // not part of current cache

                // The downloader's message is forwarded when present, otherwise a generic error
                // without a message is sent.
                cacheMap.setStatus(from, CacheItem.Status.ERROR);
                String message = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    broadcastErrorMessage(from, message);
                }
                else {
                    broadcastError();
                }

                // Finish ongoing notification
                if (currentFile || isPending(from)) {
                    removePending(from);
                    finishDownload();
                }
                return;
            }

        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Listens to cache saves
    ////////////////////////////////////////////////////////////////////////////////
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Broadcasts for any name other than savingFile are ignored; each outcome frees savingFile
         * and starts the queued load, but only SAVED moves lastSaveTime, so a cancelled or failed
         * save leaves the cache dirty.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.gededawa.laguremixoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // hasUnsavedChanges() compares against the time this save started, so a change
                    // made while it was in flight still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.dj.gededawa.laguremixoffline.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        load(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.dj.gededawa.laguremixoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        load(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            else if ("com.dj.gededawa.laguremixoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        load(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Listens to cache loads
    ////////////////////////////////////////////////////////////////////////////////
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * MERGE_AND_DELETE marks background merges of other cache files, whose failures are not
         * reported; all other results concern interactive loads and are matched against
         * loadingFile or currentFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.gededawa.laguremixoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // Merge downloads from file and delete it
                    if (intent.getBooleanExtra("com.dj.gededawa.laguremixoffline.extra.MERGE_AND_DELETE", false)) {
                        // LOADED is broadcast only when mergeCache actually adopted the other map.
                        if (mergeCache(filename)) { // merge with current settings and keep local copy
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }

                    // Interactive sync
                    else if (filename.equals(currentFile)) { // currently selected cache
                        // Merge with the current cache
                        selectCache(filename, true);
                        // The queued load has been satisfied by this result.
                        if (filename.equals(queuedLoad)) queuedLoad = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    // A load of another name that was asked for is done as well.
                    if (filename.equals(loadingFile)) loadingFile = "";
                }
            }
            else if ("com.dj.gededawa.laguremixoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.dj.gededawa.laguremixoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME");

                // Delete operation: avoid redundant redelete attempts
                if (intent.getBooleanExtra("com.dj.gededawa.laguremixoffline.extra.MERGE_AND_DELETE", false)) {
                    // Recording the missing file makes isCacheLoaded report it as handled, so it
                    // is not merged again.
                    markNotFound(AudioCacheService.this, filename);
                }

                // Interactive sync
                else if (filename != null && filename.equals(loadingFile)) {
                    // The missing file is reported with a generic error, and loadingFile is freed
                    // for a retry.
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.dj.gededawa.laguremixoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.FILENAME");

                // Interactive sync
                if (!intent.getBooleanExtra("com.dj.gededawa.laguremixoffline.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFile)) {
                    // Errors during background merges are dropped silently; only the awaited
                    // interactive load reports one.
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Cache-sync operation for caches other than the selected one
    ////////////////////////////////////////////////////////////////////////////////
    private void requestCacheUpdate (String filename, String from, String to, Intent download) {
        // All three values are required; without any one of them nothing is sent, and the URL
        // stays pending.
        if (filename == null || filename.isEmpty()) return;
        if (from == null || from.isEmpty()) return;
        if (to == null || to.isEmpty()) return;
        Intent intent = new Intent("com.dj.gededawa.laguremixoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // Copies the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, before the cache
        // name, key and path below are set.
        if (download != null) intent.putExtras(download.getExtras()); // forward original parameters
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.KEY", from);
        intent.putExtra("com.dj.gededawa.laguremixoffline.extra.PATH", to);
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Handles results for caches other than the selected one; the pending check makes sure each
     * pending URL ends its notification only once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dj.gededawa.laguremixoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String to = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.PATH");

                // Autoplay if requested
                if (intent.getBooleanExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.dj.gededawa.laguremixoffline.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try { pendingIntent.send(); }
                        catch (PendingIntent.CanceledException e) {
                            // No autoplay
                        }
                    }
                }

                // Notify and finish ongoing notification
                if (isPending(key)) {
                    removePending(key);
                    broadcastDownloaded(key, to);
                    finishDownload();
                }

                // Broadcast local notification
                else broadcastDownloaded(key, to);
            }
            else if ("com.dj.gededawa.laguremixoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.KEY");
                if (key == null || key.length() <= 0) return;

                // Finish ongoing notification
                if (isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
            else if ("com.dj.gededawa.laguremixoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dj.gededawa.laguremixoffline.extra.KEY");
                if (key == null || key.length() <= 0) return;

                // Finish ongoing notification
                if (isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }
}
