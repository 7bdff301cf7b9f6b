/*
 * A plain mutable record with package-private fields; empty() gives a fresh NONE record with no
 * file and zero progress and position, for tracks the cache does not hold.
 */
package com.dj.gededawa.laguremixoffline;

/**
 * What the cache knows of one downloadable track: its file, whether it is downloaded, its
 * status, its download progress and the position to resume playing at.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    String fileName;
    boolean downloaded;
    Status status = Status.NONE;
    int progress;
    int position;
    String tempPath;

    static CacheItem empty() {
        return new CacheItem();
    }
}
