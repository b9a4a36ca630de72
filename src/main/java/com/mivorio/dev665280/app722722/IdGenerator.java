package com.mivorio.dev665280.app722722;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Two PendingIntents for the same component with the same
 * request code would be merged into one, so each call gives a new code.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
