/*
 * Holds the name of the shared cache file and an enabled flag that starts true; the flag is
 * volatile, so reads on any thread see the latest write.
 */
package com.dj.gededawa.laguremixoffline;

/**
 * Download cache settings.
 */
final class CacheSettings {

    /**
     * The cache file that all screens share.
     */
    static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    private static volatile boolean enabled = true;

    private CacheSettings() {
    }

    static boolean isEnabled() {
        return enabled;
    }
}
