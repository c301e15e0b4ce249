/*
 * Gives out increasing ints from one shared atomic counter, starting at 1, and thread-safe. After
 * Integer.MAX_VALUE it wraps to negative values.
 */
package com.solrivo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new value, so two PendingIntents with equal
 * intents are never taken for one another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
