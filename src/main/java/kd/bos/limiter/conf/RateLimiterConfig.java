/*
 * Read-only accessors for limiter tuning values, each read from JVM system properties on every
 * call, so a changed property takes effect on the next call. A missing property gives the built-in
 * default, as does a non-numeric value for the numeric getters. Both expiry times are in seconds:
 * the cluster limiter passes the hash expiry to Redis EXPIRE, and the slow recorder multiplies its
 * expiry by 1000.
 */
package kd.bos.limiter.conf;

/**
 * 集群并发限流器的默认配置
 */
public class RateLimiterConfig {

    // redis hash结构的超时时间
    public static long getHashExpireTime() {
        // 默认2小时
        return Long.getLong("rateLimiter.concurrency.cluster.hash.ExpireTime", 7200L);
    }

    // 是否开启慢查询记录，默认false
    public static boolean isLogSlow() {
        // Boolean.parseBoolean yields true only for the text "true" in any letter case; any other
        // value keeps slow recording off.
        return Boolean.parseBoolean(System.getProperty("rateLimiter.concurrency.cluster.slowRecord.enable", "false"));
    }

    // 慢查询记录的redis数据超时时间，默认30分钟
    public static long getSlowRecordExpireTime() {
        return Long.getLong("rateLimiter.concurrency.cluster.slowRecord.expireTime", 30 * 60L);
    }

    // 单应用实例并发信号量缓存队列的最大长度
    public static int getConcurrentMapMaxSize() {
        return Integer.getInteger("rateLimiter.concurrency.node.concurrentHashMap.maxSize", 100000);
    }

    // 单应用实例并发信号量缓存的最大长度
    public static int getCacheMaxSize() {
        return Integer.getInteger("rateLimiter.concurrency.node.cache.maxSize", 500);
    }

    // 分布式限流重复获取租户许可的线程池的核心线程数
    public static int getDuplicateCoreSize() {
        return Integer.getInteger("rateLimiter.duplicate.corePoolSize", 5);
    }

    // 分布式限流重复获取租户许可的线程池的最大线程数
    public static int getDuplicateMaxSize() {
        return Integer.getInteger("rateLimiter.duplicate.maxPoolSize", 10);
    }

    // 分布式限流重复获取租户许可的线程池的队列容量
    public static int getQueueCapacity() {
        return Integer.getInteger("rateLimiter.duplicate.queue.capacity", 10000);
    }

}
