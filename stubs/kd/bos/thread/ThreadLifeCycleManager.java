/*
 * Stand-in for the platform's ThreadLifeCycleManager: starts a thread's life cycle afresh.
 */
package kd.bos.thread;

public class ThreadLifeCycleManager {

    /**
     * 线程生命周期重新开始，ThreadTruck 清空
     */
    public static void start() {
        ThreadTruck.clear();
    }
}
