package com.briberix.playmugoiki;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide ids, for example request codes that keep PendingIntents apart.
 */
public final class UniqueIds
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private UniqueIds()
    {
    }

    /**
     * Each call returns a larger id than the one before, starting at 1.
     */
    public static int next()
    {
        return (lastId.incrementAndGet());
    }
}
