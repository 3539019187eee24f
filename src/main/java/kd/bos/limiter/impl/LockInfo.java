/*
 * Holds a maximum and a current concurrency count and turns them into a usage percentage clamped
 * to 0–100; the counts are set within the package and read publicly.
 */
package kd.bos.limiter.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 临时表锁及 DB/IP 锁信息
 */
public class LockInfo {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockInfo.class);

    /**
     * 最大并发
     */
    private long maxConcurrency;

    /**
     * 当前并发
     */
    private long nowConcurrency;

    /**
     * 获取最大并发量
     *
     * @return 最大并发量
     */
    public long getMaxConcurrency() {
        return this.maxConcurrency;
    }

    /**
     * 设置最大并发量
     *
     * @param maxConcurrency 最大并发量
     */
    void setMaxConcurrency(long maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
    }

    /**
     * 获取当前并发量
     *
     * @return 当前并发量
     */
    public long getNowConcurrency() {
        return this.nowConcurrency;
    }

    /**
     * 设置当前并发量
     *
     * @param nowConcurrency 当前并发量
     */
    void setNowConcurrency(long nowConcurrency) {
        this.nowConcurrency = nowConcurrency;
    }

    /**
     * 获取使用率百分比（0-100）
     *
     * @return 当前使用率百分比值
     */
    public int getUsageRate() {
        int ret = 0;
        try {
            BigDecimal max = BigDecimal.valueOf(this.maxConcurrency);
            BigDecimal now = BigDecimal.valueOf(this.nowConcurrency);
            // The ratio is rounded to two decimals before scaling: now 3 and max 8 give 0.375,
            // rounded to 0.38 and returned as 38. A zero maximum makes divide throw, which is
            // logged and leaves 0.
            BigDecimal percentage = now.divide(max, 2, RoundingMode.HALF_UP);
            ret = percentage.movePointRight(2).intValue();
            // 0-100 校验
            if (ret < 0) {
                ret = 0;
            }
            // Counts above the maximum are clamped, so now 12 with max 8 reports 100.
            if (ret > 100) {
                ret = 100;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return ret;
    }

}
