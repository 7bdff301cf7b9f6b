/*
 * Marks one URL as downloaded in a named cache file on the IntentService worker thread. The map
 * comes from the spool if it is loaded there, else from its file, else starts empty. After the
 * record's flag and status are set, the map is written back and spooled, so file and memory agree.
 * The request's extras are echoed on the result broadcast.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not the selected one, in the
 * foreground, and reports SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.dj.gededawa.laguremixoffline.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioCacheLoader.enterForeground(this);
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        // Both the file name and the key are required; if either is missing, the result is
        // CANCELLED and nothing is read or written.
        if (filename == null || filename.length() <= 0 || key == null || key.length() <= 0) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readMap(this, filename);
                    } catch (FileNotFoundException e) {
                        // A cache file that does not exist yet is started fresh; other read errors
                        // fall through to ERROR below.
                        map = new AudioCacheMap(null);
                    }
                }
                // setDownloaded creates the record if needed, giving it the file name derived from
                // the key.
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheLoader.writeMap(this, filename, map);
                AudioCacheService.putCache(filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        stopForeground(true);
        Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing all extras lets the receiver read KEY, PATH and the file name without keeping
        // its own copy of the request.
        if (intent.getExtras() != null) done.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
