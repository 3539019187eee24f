/*
 * Applies a fixed time window to each thread separately. Both the count and the window start are
 * kept in the thread context under keys that include the scene code. ThreadCount.allowRequest sets
 * up the count first and then calls check, which either adds one within the current window or
 * starts a new window with a count of 1.
 */
package kd.bos.limiter.algorithm;

import java.util.concurrent.TimeUnit;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.limiter.scene.Scene;
import kd.bos.thread.ThreadTruck;

public class FixedWindowThread extends ThreadCount {


    /**
     * 时间窗口时长
     */
    private final long windowTime;

    /**
     * 线程上下文时间戳标识
     */
    private static final String PREFIX_TIMESTAMP = "LIMITER_TIMESTAMP_";
    /**
     * Key under which the start of the thread's current window is stored, one per scene code.
     */
    private String threadTimestampKey;

    public FixedWindowThread(Scene scene) {
        super(scene);
        this.windowTime = TimeUnit.MILLISECONDS.convert(this.scene.getWindowTime(), this.scene.getWindowTimeUnit());
        this.threadTimestampKey = PREFIX_TIMESTAMP + scene.getCode();
    }

    @Override
    public void check() {
        long now = System.currentTimeMillis();
        long counter = (long) getCountInThread();
        // On a thread's first call, getTimestamp stores now and returns it, so the difference is 0
        // and the request counts inside a new window.
        if (now - getTimestamp(now) < windowTime) {
            if (counter < scene.getMaxCount()) {
                counter++;
                setCountIntoThread(counter);
                return;
            }else{
                // The message reports the stored count, which equals maxCount at this point.
                String msg = "Operate was terminated by Limiter. code: " + this.scene.getName() + " maxCount: " + counter;
                EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
                throw new KDException(BosErrorCode.limitOverMaxCount, msg);
            }
        }
        // The window has expired: the count restarts at 1 for this request and the window starts
        // now.
        counter = 1;
        setCountIntoThread(counter);
        setTimestamp(now);
    }


    /**
     * return 线程中的时间戳, 不存在时记录并返回 now
     *
     * @return
     */
    private long getTimestamp(long now) {
        Object timestamp = ThreadTruck.get(threadTimestampKey);
        if (timestamp == null) {
            setTimestamp(now);
            return now;
        } else {
            // The value was stored as a long by setTimestamp, so it unboxes from Long.
            return (long) timestamp;
        }
    }

    /**
     * 设置时间戳
     *
     * @param timestamp
     */
    private void setTimestamp(long timestamp) {
        ThreadTruck.put(threadTimestampKey, timestamp);
    }


}
