/*
 * Holds one process-wide atomic counter, so concurrent callers never get the same code. The first
 * code is 1001.
 */
package com.dj.gededawa.laguremixoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so no two of them match.
 */
final class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    static int nextCode() {
        return lastCode.incrementAndGet();
    }
}
