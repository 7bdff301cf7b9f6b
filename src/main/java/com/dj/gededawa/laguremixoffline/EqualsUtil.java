/*
 * Two nulls are equal, a null and a non-null are not, and otherwise a's equals decides.
 */
package com.dj.gededawa.laguremixoffline;

/**
 * Null-safe equality for the fields that playlists compare.
 */
final class EqualsUtil {

    private EqualsUtil() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
