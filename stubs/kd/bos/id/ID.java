/*
 * Stand-in for the platform's ID service: unique, increasing ids.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() * 1000L);

    public static long genLongId() {
        return SEQUENCE.incrementAndGet();
    }
}
