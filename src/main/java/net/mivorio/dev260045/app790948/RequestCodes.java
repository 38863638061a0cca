package net.mivorio.dev260045.app790948;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so two PendingIntents for the
 * same service never stand for each other; counting from the clock keeps them apart from those
 * of an earlier run.
 */
public final class RequestCodes {

    /**
     * The millisecond clock is cut to int, so the start value can be any int. incrementAndGet
     * keeps codes distinct across threads.
     */
    private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
