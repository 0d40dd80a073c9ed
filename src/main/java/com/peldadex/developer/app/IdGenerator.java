package com.peldadex.developer.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, distinct within a run and, being seeded from the clock, unlikely
 * to repeat those of an earlier run.
 */
public final class IdGenerator {
    /**
     * The seconds since the epoch are masked to 30 bits, so at least 2^30 ids come before the
     * counter passes Integer.MAX_VALUE.
     */
    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() / 1000) & 0x3fffffff);

    private IdGenerator() {
    }

    public static int next() {
        // Once the counter wraps to negative values, the mask clears the sign bit, so every id is
        // non-negative.
        return next.getAndIncrement() & 0x7fffffff;
    }
}
