/*
 * Runs a single background job that drops expired request timestamps from every SlidingWindowNode
 * in the limiter's map. This keeps the queues from holding entries for scenes that stop receiving
 * calls, since those queues are otherwise only trimmed when a request arrives.
 */
package kd.bos.limiter.algorithm;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.limiter.Limiter;

/**
 * 用于滑动窗口算法中清理队列中过期数据
 */
public class RequestsCleaner {

    private static final AtomicBoolean IS_TASK_STARTED = new AtomicBoolean(false);

    public static final long DELAY = 60L;

    public static void start() {
        // The compare-and-set lets only the first caller create the scheduler, so repeated calls
        // from any thread do not add more cleanup jobs.
        if (IS_TASK_STARTED.compareAndSet(false, true)) {
            // The first run is 60 seconds after start, and each later run is 60 seconds after the
            // previous one finishes.
            Executors.newScheduledThreadPool(1).scheduleWithFixedDelay(RequestsCleaner::remove, DELAY, DELAY, TimeUnit.SECONDS);
        }
    }

    private static void remove() {
        Map<String, SlidingWindowNode> map = Limiter.getSlidingWindowNodeMap();
        if (map != null && map.size() > 0) {
            map.forEach((key, value) -> {
                // Each node gets its own current instant, taken just before that node is trimmed.
                Instant now = Instant.now();
                value.removeRequest(now);
            });
        }
    }

}
