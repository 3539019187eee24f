/*
 * Base class for limiters whose state lives in the current thread's context (ThreadTruck) rather
 * than in shared fields. allowRequest first makes sure the thread has a count entry and an init
 * flag for the scene, skips limiting when maxCount is zero or less, and otherwise calls the
 * subclass's check. Subclasses read and write the count through getCountInThread and
 * setCountIntoThread.
 */
package kd.bos.limiter.algorithm;

import kd.bos.limiter.scene.Scene;
import kd.bos.thread.ThreadTruck;

public abstract class ThreadCount {

    public static final String PREFIX_COUNT_KEY = "LIMITER_COUNT_";

    public static final String PREFIX_IS_INIT = "LIMITER_IS_INIT_";
    // 场景对象
    protected Scene scene;
    // 与当前线程相关的变量
    private String threadCountKey;
    /**
     * Key of the flag marking that this thread's count for the scene has been set up.
     */
    private String threadIsInit;

    protected ThreadCount(Scene scene) {
        this.scene = scene;
        this.threadCountKey = PREFIX_COUNT_KEY + scene.getCode();
        this.threadIsInit = PREFIX_IS_INIT + scene.getCode();
    }

    /**
     * 判断是否允许请求
     */
    public void allowRequest() {
        // Runs before the maxCount test so that the count exists before any check reads it.
        counterInit();
        // 获取当前最大请求数
        long maxCount = scene.getMaxCount();
        // 若maxCount<=0, 直接返回
        if (maxCount <= 0) {
            return;
        }
        check();
    }

    /**
     * 检验阈值
     */
    protected abstract void check();



    // ********************************** 初始化ThreadTruck ********************************

    /**
     * ThreadTruck初始化
     */
    protected void counterInit() {
        if (isInit()) {
            return;
        }
        Object count = ThreadTruck.get(threadCountKey);
        if (count == null) {
            // A count already present is kept, so setting up again does not reset the thread's
            // count.
            ThreadTruck.put(threadCountKey, 0L);
        }
        ThreadTruck.put(threadIsInit, true);
    }

    /**
     * 判断是否已经初始化
     *
     * @return true 已初始化
     */
    private boolean isInit() {
        Object isInit = ThreadTruck.get(threadIsInit);
        try {
            // A value that is not a Boolean makes the cast throw, and that case is treated as not
            // initialised.
            if (isInit == null || !((boolean) isInit)) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

    }

    // ********************************** 获取/设置线程上下文计数器 ********************************

    /**
     * 获取当前线程的请求计数
     *
     * @return
     */
    protected Object getCountInThread() {
        // Returns the stored Long, which subclasses unbox with a (long) cast.
        return ThreadTruck.get(threadCountKey);
    }

    /**
     * 设置当前线程的请求计数
     *
     * @param count
     */
    protected void setCountIntoThread(long count) {
        ThreadTruck.put(threadCountKey, count);
    }
}
