/*
 * Plain mutable holder whose two string fields are set independently, each setter overwriting any
 * earlier value, null included.
 */
package kd.bos.limiter.impl;

/**
 * 单机并发限流缓存中保存的值
 */
public class NodeCacheValue {

    /**
     * 获取并发的用户ID
     */
    private String userID;

    /**
     * 获取并发时的TraceID
     */
    private String traceID;

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setTraceID(String traceID) {
        this.traceID = traceID;
    }
}
