package com.mivorio.dev804224.app927803;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct request codes for PendingIntents. Seeded from the clock, because PendingIntents outlive
 * the process and a restart must not hand out the codes of live ones again.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
