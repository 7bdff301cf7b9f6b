/*
 * Holds one record per download URL in a concurrent map, creating a record on first write, so
 * setters never fail on unknown keys while readers get CacheItem.empty() instead of null. Setters
 * ignore null or empty keys, and setStatus also notifies the attached status listener. A record's
 * file path is derived from the URL alone, so every map points to the same file. write and read
 * are a matched pair over a count-prefixed binary layout that keeps the key, file name, downloaded
 * flag, status name and position, but not progress or temp path.
 */
package com.dj.gededawa.laguremixoffline;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download records of a cache file, keyed by download URL. Files live in one folder on
 * shared storage, named after their URL.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener mapListener;
    CacheSyncTask.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener listener) {
        mapListener = listener;
    }

    /**
     * The file name is fixed from the key's URL when the record is created; later setters reuse
     * that record.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameOf(key);
            items.put(key, item);
        }
        return item;
    }

    void setStatus(String key, CacheItem.Status status) {
        if (key == null || key.length() <= 0) return;
        obtain(key).status = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    void setProgress(String key, int progress) {
        if (key != null && key.length() > 0) obtain(key).progress = progress;
    }

    void setDownloaded(String key, boolean downloaded) {
        if (key != null && key.length() > 0) obtain(key).downloaded = downloaded;
    }

    void setTempPath(String key, String path) {
        if (key != null && key.length() > 0) obtain(key).tempPath = path;
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True when the item's file has been downloaded.
     */
    boolean isCached(String key) {
        // contains is checked first, so an unknown key gives false instead of dereferencing a
        // missing record.
        return contains(key) && items.get(key).downloaded;
    }

    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    String getDirectory() {
        // Every map shares this one folder under the public Music directory, so file names must
        // differ across URLs; fileNameOf does this with its hash prefix.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "audio_cache").getPath();
    }

    /**
     * The file's path for a download URL or for the file name a CacheItem holds; both give
     * the same path.
     */
    String getFilePath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() <= 0) return "";
        // A '/' marks a URL that must be converted; a stored file name never contains one, because
        // fileNameOf keeps only the text after the last '/'.
        return new File(getDirectory(), keyOrFileName.contains("/") ? fileNameOf(keyOrFileName) : keyOrFileName).getPath();
    }

    String newTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    /**
     * A file name unique to the URL that keeps its last path segment, e.g.
     * "1a2b3c4d_song.mp3" for "http://host/music/song.mp3?x=1".
     */
    static String fileNameOf(String url) {
        String path = url;
        // Query text is dropped first, so "a.mp3?x=1" and "a.mp3?x=2" share a base name, but the
        // hash of the full URL, query included, gives them different prefixes unless the hashes
        // collide.
        int end = path.indexOf('?');
        if (end >= 0) path = path.substring(0, end);
        // Characters other than letters, digits, dot, underscore and dash become '_', e.g. "my
        // song.mp3" gives "my_song.mp3"; a URL without '/' uses its whole text.
        String base = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + base;
    }

    /**
     * Takes in the other map's records: a record this map lacks is copied, and one it has
     * keeps its own values but gains the other's download and, while it has none, its status.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(entry.getKey());
            if (mine == null) {
                // The other map's record object itself is stored, not a copy, so later changes
                // made through either map show in both.
                items.put(entry.getKey(), theirs);
                continue;
            }
            if (theirs.downloaded && !mine.downloaded) {
                mine.downloaded = true;
                mine.fileName = theirs.fileName;
            }
            if (mine.status == CacheItem.Status.NONE) mine.status = theirs.status;
            // Position follows the same rule as status: it is taken over only while this record
            // still holds 0.
            if (mine.position == 0) mine.position = theirs.position;
        }
    }

    void write(DataOutputStream out) throws IOException {
        // The count comes first so that read knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // A null file name is written as "", since writeUTF cannot take null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.position);
        }
    }

    static AudioCacheMap read(DataInputStream in, DeleteListener listener) throws IOException {
        AudioCacheMap map = new AudioCacheMap(listener);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                // An unknown status name becomes an IOException, so callers see a corrupt file the
                // same way as a failed read, and the whole map is rejected.
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache status", e);
            }
            item.position = in.readInt();
            // progress and tempPath are not stored in the file, so they keep the defaults of a new
            // CacheItem.
            map.items.put(key, item);
        }
        return map;
    }
}
