/*
 * Counts up from a clock-derived seed with one shared atomic counter.
 */
package com.evtedor.tamilsongs;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out request codes for PendingIntents
public class IdGenerator {

    /**
     * Seeded from the clock, so codes also differ from those of an earlier run of the app, whose
     * PendingIntents the system may still hold.
     */
    private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

    /**
     * Atomic, so concurrent callers never get the same code; past Integer.MAX_VALUE the count
     * wraps to negative values.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
