/*
 * Tracks API gateway requests per tenant against a maximum read from system properties, with the
 * tenant's own setting taking priority over the global one. allowRequest compares currentCounter
 * with that maximum and adds allowed requests to tempCounter. getRedisKey names a per-day shared
 * key for the tenant. currentCounter is only read here and is not updated by this class.
 */
package kd.bos.limiter.algorithm;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.limiter.scheduler.NaturalTimeScheduler;

public class NaturalTimeCluster {

    public static final String REDIS_KEY_PREFIX = "LIMITER_NATURAL_TIME_";
    /**
     * Besides being the suffix of the per-tenant property name, this string is also the name of
     * the global property.
     */
    public static final String TENANT_MAX_COUNT_SUFFIX = "limiter.apiGateway.maxCount";

    /**
     * 0点--> 下一个0点 开启期间的访问量
     */
    public AtomicLong tempCounter = new AtomicLong(0);


    /**
     * 当前计数器的数量
     */
    public volatile int currentCounter;


    /**
     * 租户ID
     */
    private final String tenantId;

    /**
     * 租户最大请求数的配置项名
     */
    private final String tenantMaxCountKey;


    public NaturalTimeCluster(String tenantId) {
        this.tenantId = tenantId;
        // Example: tenant "t1" reads the system property "t1_limiter.apiGateway.maxCount".
        this.tenantMaxCountKey = tenantId + "_" + TENANT_MAX_COUNT_SUFFIX;
    }

    /**
     * 是否允许请求
     *
     * @return true  方法体继续执行
     *         false 限流
     */
    public boolean allowRequest() {
        // 获取当前租户的最大请求数
        int maxCount = getMaxCount();
        // 若当前租户未设置过最大请求数, 直接返回true;
        if (maxCount <= 0) {
            // A maximum of zero or less, including the -1 returned when neither property is set,
            // means the tenant is not limited.
            return true;
        } else if (this.currentCounter >= maxCount) {
            // A rejected request is not added to tempCounter.
            return false;
        }
        // 所有判定都通过 --> 临时计数器+1
        NaturalTimeScheduler.getInstance();
        this.tempCounter.incrementAndGet();
        return true;
    }



    /**
     * 获取当前最大请求数
     *  1. 当前租户(tenantId_limiter.apiGateway.maxCount:int)
     *  2. 全局(limiter.apiGateway.maxCount:int)
     *  3. 若都没有设置,  -1
     *
     * @return
     */
    private int getMaxCount() {
        // Integer.getInteger returns null when the property is missing or is not a valid integer,
        // so an invalid tenant value falls back to the global setting.
        Integer tenantMaxCount = Integer.getInteger(tenantMaxCountKey);
        if (tenantMaxCount != null) {
            return tenantMaxCount;
        }
        Integer globalMaxCount = Integer.getInteger(TENANT_MAX_COUNT_SUFFIX);
        if (globalMaxCount != null) {
            return globalMaxCount;
        }
        return -1;
    }

    /**
     * 获取缓存中当前计数器的key
     * @return
     */
    public String getRedisKey() {
        // The date suffix (yyyyMMdd) gives each tenant one key per calendar day in the JVM's
        // default time zone.
        return REDIS_KEY_PREFIX + tenantId + "_" +
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }


}
