package com.dj.gededawa.laguremixoffline;

/**
 * A screen's listener for cache status changes.
 */
public interface CacheStatusListener extends CacheSyncTask.StatusListener {
}
