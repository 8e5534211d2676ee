package com.torvevio.koria2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids, such as PendingIntent request codes.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
