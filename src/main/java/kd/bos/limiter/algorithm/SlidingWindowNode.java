/*
 * Applies a sliding window per scene within one JVM by keeping the arrival time of each counted
 * request in a queue shared by every thread using the instance. Each call drops entries older than
 * the window under the lock, then admits the request only if fewer than maxCount entries remain.
 * RequestsCleaner calls removeRequest from a background thread, which is why both methods take the
 * same lock.
 */
package kd.bos.limiter.algorithm;

import java.time.Instant;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.limiter.scene.Scene;

/**
 * 滑动窗口限流算法
 */
public class SlidingWindowNode {

    /**
     * Ordered oldest first, so expired entries are always at the head.
     */
    private Queue<Instant> requests = new LinkedList<>();
    private final Lock lock;
    private final Scene scene;
    private final long windowTime;

    public SlidingWindowNode(Scene scene) {
        this.lock = new ReentrantLock();
        this.scene = scene;
        this.windowTime = TimeUnit.MILLISECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
    }

    public void allowRequest() {
        lock.lock();
        try {
            Instant now = Instant.now();
            // The comparison is strict, so an entry exactly windowTime milliseconds old still
            // counts toward the limit.
            while (!requests.isEmpty() && now.toEpochMilli() - requests.peek().toEpochMilli() > windowTime) {
                requests.poll();
            }
            // A rejected request is not added to the queue, so rejections do not extend how long
            // the limit lasts.
            if (requests.size() < scene.getMaxCount()) {
                requests.add(now);
            }else{
                String msg = "Operate was terminated by Limiter. code: " + this.scene.getName() + " maxCount: " + this.scene.getMaxCount();
                EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
                throw new KDException(BosErrorCode.limitOverMaxCount, msg);
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Trims expired entries without adding anything, so idle nodes release memory between
     * requests.
     */
    void removeRequest(Instant now) {
        lock.lock();
        try {
            while (!requests.isEmpty() && now.toEpochMilli() - requests.peek().toEpochMilli() > windowTime) {
                requests.poll();
            }
        } finally {
            lock.unlock();
        }
    }


    /**
     * Reads the size without taking the lock.
     */
    public int getRequestSize() {
        return this.requests != null ? this.requests.size() : 0;
    }



}
