package kd.bos.limiter.impl;

import kd.bos.limiter.constant.TmpTableLimitType;

/**
 * Settings for one temp-table limit type. TmpTableLimiter.init skips entries with no type or a
 * concurrency below 1, and raises lockTimeout to at least MIN_LOCK_TIME (120 seconds).
 */
public class TmpTableInitConfig {

    /**
     * 临时表限流类型
     */
    private TmpTableLimitType tmpTableLimitType;

    /**
     * 是否租户隔离
     */
    private boolean tenantIsolation = false;

    /**
     * 并发量
     */
    private long concurrency;

    /**
     * 锁超时时间，单位秒
     */
    private long lockTimeout;

    /**
     * 获取临时表限流类型
     *
     * @return 临时表限流类型
     */
    public TmpTableLimitType getTmpTableLimitType() {
        return tmpTableLimitType;
    }

    /**
     * 设置临时表限流类型
     *
     * @param tmpTableLimitType 临时表限流类型
     */
    public void setTmpTableLimitType(TmpTableLimitType tmpTableLimitType) {
        this.tmpTableLimitType = tmpTableLimitType;
    }

    /**
     * 获取操作是否租户隔离
     *
     * @return true=隔离，false=不隔离
     */
    public boolean isTenantIsolation() {
        return tenantIsolation;
    }

    /**
     * 设置操作是否租户隔离
     *
     * @param tenantIsolation true=隔离，false=不隔离
     */
    public void setTenantIsolation(boolean tenantIsolation) {
        this.tenantIsolation = tenantIsolation;
    }

    /**
     * 获取当前阈值
     *
     * @return 阈值
     */
    public long getConcurrency() {
        return concurrency;
    }

    /**
     * 设置并发量
     *
     * @param concurrency 并发
     */
    public void setConcurrency(long concurrency) {
        this.concurrency = concurrency;
    }

    /**
     * 获取配置的超时时间
     *
     * @return 超时时间 单位秒
     */
    public long getLockTimeout() {
        return lockTimeout;
    }

    /**
     * 设置配置的超时时间
     *
     * @param lockTimeout 超时时间 单位秒
     */
    public void setLockTimeout(long lockTimeout) {
        this.lockTimeout = lockTimeout;
    }
}
