/*
 * Applies a sliding window to each thread separately, keeping a queue of request times in the
 * thread context under a key that includes the scene code. ThreadCount.allowRequest calls check
 * after setting up the thread count. The count itself is not used here; only the queue size limits
 * requests.
 */
package kd.bos.limiter.algorithm;

import java.time.Instant;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.limiter.scene.Scene;
import kd.bos.thread.ThreadTruck;

public class SlidingWindowThread extends ThreadCount {

    private final long windowTime;

    /**
     * 线程上下文存放队列标识
     */
    private static final String PREFIX_QUEUE = "LIMITER_QUEUE_";
    private String threadQueueKey;

    public SlidingWindowThread(Scene scene) {
        super(scene);
        this.windowTime = TimeUnit.MILLISECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
        this.threadQueueKey = PREFIX_QUEUE + scene.getCode();
    }

    @Override
    protected void check() {
        Instant now = Instant.now();
        // On the thread's first call, getQueue stores a new empty queue, so later calls on the
        // same thread get back that same object.
        Queue<Instant> requests = getQueue();
        // Strictly greater than, so a request exactly windowTime milliseconds old still counts.
        while (!requests.isEmpty() && now.toEpochMilli() - requests.peek().toEpochMilli() > windowTime) {
            requests.poll();
        }
        if (requests.size() < scene.getMaxCount()) {
            requests.add(now);
            // Stores the same queue object again under the same key after it has been changed in
            // place.
            setQueue(requests);
        }else{
            String msg = "Operate was terminated by Limiter. code: " + this.scene.getName() + " maxCount: " + this.scene.getMaxCount();
            EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
            throw new KDException(BosErrorCode.limitOverMaxCount, msg);
        }
    }

    @SuppressWarnings("unchecked")
    private Queue<Instant> getQueue() {
        // The stored object is cast without a check, so any value under this key is expected to be
        // a Queue of Instant.
        Object queue = ThreadTruck.get(threadQueueKey);
        if (queue == null) {
            Queue<Instant> requests = new LinkedList<>();
            ThreadTruck.put(threadQueueKey, requests);
            return requests;
        } else {
            return (Queue<Instant>) queue;
        }
    }

    private void setQueue(Queue<Instant> requests) {
        ThreadTruck.put(threadQueueKey, requests);
    }

}
