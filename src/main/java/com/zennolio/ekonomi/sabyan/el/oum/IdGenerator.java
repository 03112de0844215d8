package com.zennolio.ekonomi.sabyan.el.oum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ from each other within a run of the app, such as the request codes
 * that keep one PendingIntent from replacing another.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
