/*
 * Writes one spooled cache map to the private file of the same name on the IntentService worker
 * thread, holding a foreground notification while it writes. The result goes out by local
 * broadcast with the filename attached.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map spooled under FILENAME to that private file, in the foreground, and reports
 * SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.dj.gededawa.laguremixoffline.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioCacheLoader.enterForeground(this);
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        // A name with no map in the spool ends as CANCELLED, and nothing is written.
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheLoader.writeMap(this, filename, map);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The cache notification is removed whatever the result, before the broadcast goes out.
        stopForeground(true);
        Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
