package com.quaderio.kicauan_pleci_gacor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each time, so that they don't replace
 * each other.
 */
public final class RequestCodes {
    /**
     * Atomic, so callers on different threads never get the same code; the first code is 1000.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
