/*
 * Moves cache maps between private app files and the in-memory spool kept by AudioCacheService.
 * The static helpers serialize a map with Data streams, fetch the shared map lazily, and put a
 * service in the foreground with a low-importance notification; the Saver and Updater services
 * reuse them. As an IntentService, onHandleIntent runs one request at a time on a worker thread,
 * reads the named file into the spool and announces the outcome by a local broadcast whose action
 * ends in the result word.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, spools its map under that name and reports LOADED (with
 * MERGE_AND_DELETE echoed), FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.dj.gededawa.laguremixoffline.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Maps read from disk get no delete listener; a missing file throws FileNotFoundException, and
     * a truncated one throws an IOException from the stream.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return AudioCacheMap.read(in, null);
        }
    }

    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates any existing file, so the map becomes the file's whole content;
        // try-with-resources closes the stream even if write throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    /**
     * The app's shared cache map: the one in the spool, else the one its file holds (then
     * spooled), else null.
     */
    static AudioCacheMap sharedMap(Context context) {
        AudioCacheMap map = AudioCacheService.getCache(CacheSettings.SHARED_CACHE_FILENAME);
        if (map == null) {
            try {
                // Once read, the map is spooled, so later calls share the same instance instead of
                // rereading; any read failure, including a missing file, returns null and spools
                // nothing.
                map = readMap(context, CacheSettings.SHARED_CACHE_FILENAME);
                AudioCacheService.putCache(CacheSettings.SHARED_CACHE_FILENAME, map);
            } catch (IOException e) {
                return null;
            }
        }
        return map;
    }

    /**
     * Shows the cache notification for a service that was started with startForegroundService;
     * it has an id of its own, so that its stopForeground leaves a download's notification up.
     */
    static void enterForeground(Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; creating a channel with an existing id
        // does not duplicate it, so every request may call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        // An empty or absent name reports ERROR without touching the spool.
        if (filename == null || filename.length() <= 0) {
            result = "ERROR";
        } else {
            try {
                AudioCacheService.putCache(filename, readMap(this, filename));
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // E.g. a missing file broadcasts PREFIX + "AudioCacheLoader.broadcast.FILE_NOT_FOUND"; the
        // filename, possibly null, is attached so listeners can match the result to their request.
        Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(PREFIX + "extra.FILENAME", filename);
        // MERGE_AND_DELETE is not acted on here; it is only copied from the request to the result,
        // so the receiver can decide what to do with the loaded map.
        done.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
