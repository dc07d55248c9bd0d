package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in of the host platform's id service: ids that rise from the start time in microseconds.
 */
public final class DBServiceHelper {
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return NEXT_ID.incrementAndGet();
    }
}
