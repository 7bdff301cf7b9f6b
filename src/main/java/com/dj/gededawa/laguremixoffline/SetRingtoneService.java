/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the track, folder and
 * sound type from extras and loads the whole track into memory. It then registers it with the
 * media store and sets it as the default for that type. The media store places the file itself
 * from API 29 on; before that the file is written to the public folder first. Every IOException or
 * RuntimeException ends in an ERROR broadcast carrying its message, and success sends RINGTONE_SET
 * with the type. Both go through LocalBroadcastManager, so only receivers in this process hear
 * them.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the
 * media store and makes it that sound type's default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra name and result action starts with this prefix, so senders and receivers must
     * build the same full strings.
     */
    private static final String PREFIX = "com.dj.gededawa.laguremixoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without any broadcast.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Thrown rather than returned, so the ERROR broadcast carries this message.
            if (item == null || item.uri == null) throw new IOException("No track to set");
            // TYPE_ALARM goes to Alarms and TYPE_NOTIFICATION to Notifications; every other value,
            // TYPE_RINGTONE included, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = AudioCacheMap.fileNameOf(item.uri);
            byte[] sound;
            // The track is read completely before anything is inserted, so a failed read leaves no
            // media store entry behind.
            try (InputStream in = open(item, folder)) {
                sound = Playlist.readAll(in);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the three flags is true for the three known types; for any other type
            // value all are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared storage takes new files through the media store, which places them.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        out.write(sound);
                    }
                }
            } else {
                // Before API 29 the file is written under the public folder, and the DATA column
                // then points the new store entry at it. A file of the same name is overwritten.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(sound);
                }
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            // Covers a refused insert on either path, so the default is never set to a null uri.
            if (uri == null) throw new IOException("The media store did not take " + name);
            // A SecurityException from here, for example without permission to write settings, is
            // a RuntimeException and so ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // Some exceptions, such as a bare NullPointerException, have no message, so toString
            // stands in to give a non-null text.
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // The category lets receivers whose filters list CATEGORY_DEFAULT match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset from the assets under the playlist folder; a url track from its downloaded file
     * when the shared cache holds one, else from the web.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; a null or empty
            // folder uses the uri alone.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap map = AudioCacheLoader.sharedMap(this);
        // A map entry whose file no longer exists falls through to the web.
        if (map != null && map.isCached(item.uri)) {
            File file = new File(map.getFilePath(item.uri));
            if (file.exists()) return new FileInputStream(file);
        }
        return new URL(item.uri).openStream();
    }
}
