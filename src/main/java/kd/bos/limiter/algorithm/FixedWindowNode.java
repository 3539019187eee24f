/*
 * Limits requests per scene within a single JVM using a fixed time window guarded by a lock. A
 * request is only counted and limited when both package filters pass. The filters match the class
 * name of one fixed frame of the current thread's stack against the scene's include and exclude
 * package lists. The counter and window start are shared by every thread that uses the same
 * instance.
 */
package kd.bos.limiter.algorithm;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.limiter.scene.Scene;
import kd.bos.util.StringUtils;

public class FixedWindowNode {

    /**
     * Index into the current thread's stack trace as taken inside the filter methods; the class
     * name of that frame is what the package lists are matched against.
     */
    public static final int STACK_LEVEL_INDEX = 4;
    private int counter;
    private final Lock lock;
    private final Scene scene;
    /**
     * Start of the current window in epoch milliseconds; it is only read and written while holding
     * the lock, together with counter.
     */
    private long timestamp;
    private final long windowTime;

    public FixedWindowNode(Scene scene) {
        this.lock = new ReentrantLock();
        this.scene = scene;
        this.timestamp = System.currentTimeMillis();
        this.windowTime = TimeUnit.MILLISECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
    }

    public void allowRequest() {
        // When either filter fails, the call returns without counting or limiting the request.
        if (isIncludePackEnable() && isExcludePackEnable()) {
            lock.lock();
            try {
                long now = System.currentTimeMillis();
                // Example: windowTime 1000 ms and maxCount 3. Calls at 0, 100 and 200 ms since the
                // window start are counted as 1, 2 and 3, and a call at 300 ms is rejected.
                if (now - timestamp < windowTime) {
                    if (counter < scene.getMaxCount()) {
                        counter++;
                        return;
                    }else {
                        String msg = "Operate was terminated by Limiter. code: " + this.scene.getName() + " maxCount: " + counter;
                        EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
                        throw new KDException(BosErrorCode.limitOverMaxCount, msg);
                    }
                }
                // Once the window has expired, this request becomes the first one of a new window
                // starting now.
                counter = 1;
                timestamp = now;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 如果  IncludePackage=null,则不阻塞,返回true
     * 如果  StackTraceElement在include包名   中, 才阻塞 ,返回true
     * @return
     */
    private boolean isIncludePackEnable() {
        boolean ret = false;
        // With no include package configured, every caller passes this filter.
        if (StringUtils.isEmpty(this.scene.getIncludePackage())) {
            ret = true;
            return ret;
        }
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // If the stack is not deeper than STACK_LEVEL_INDEX, the result stays false and the
        // request is not limited.
        if (stackTraceElements.length > STACK_LEVEL_INDEX) {
            String className = stackTraceElements[STACK_LEVEL_INDEX].getClassName();
            List<String> includePackages = this.scene.getIncludePackages();
            if (includePackages != null && includePackages.size() > 0) {
                for (String pack : includePackages) {
                    // This is a substring match on the full class name, not a prefix match.
                    if (className.contains(pack)) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 如果  ExcludePackage=null,则不排除,返回true
     * 如果  StackTraceElement不在Exclude包名   中, 才阻塞 ,返回true
     * @return
     */
    private boolean isExcludePackEnable() {
        boolean ret = true;
        // With no exclude package configured, every caller passes this filter.
        if (StringUtils.isEmpty(this.scene.getExcludePackage())) {
            ret = true;
            return ret;
        }
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements.length > STACK_LEVEL_INDEX) {
            String className = stackTraceElements[STACK_LEVEL_INDEX].getClassName();
            List<String> excludePackages = this.scene.getExcludePackages();
            if (excludePackages != null && excludePackages.size() > 0) {
                for (String pack : excludePackages) {
                    // Any substring match excludes the caller; a stack that is too short leaves
                    // the caller included.
                    if (className.contains(pack)) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

}
