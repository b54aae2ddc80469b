package com.evvolix.musica;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. The screens create them with flags 0, so a code used twice
 * would hand back the older PendingIntent with its old extras; every call gives a new code.
 */
public class RequestCodes {

    // Seeded from the clock, so codes differ from those of an earlier run of the process.
    private static final AtomicInteger nextCode = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
