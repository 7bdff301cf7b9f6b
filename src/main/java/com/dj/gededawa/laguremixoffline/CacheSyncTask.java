/*
 * Implementations take status and progress by string key, and StatusListener is the callback side
 * that receives each status change for a key.
 */
package com.dj.gededawa.laguremixoffline;

/**
 * Takes the status and progress of cache items, and tells a listener of status changes.
 */
public interface CacheSyncTask {

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
