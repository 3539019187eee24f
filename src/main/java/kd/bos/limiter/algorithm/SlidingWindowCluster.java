/*
 * Applies a sliding window per account and scene using a Redis sorted set whose scores are request
 * times in milliseconds. In synchronous mode, a Lua script atomically trims expired entries,
 * checks the size and adds the new request. In asynchronous mode, a request only reads the size of
 * a separate _ASYNC set and adds to the local tempCounter. That set is not written by this class.
 */
package kd.bos.limiter.algorithm;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.scene.Scene;
import kd.bos.limiter.scheduler.SlidingWindowScheduler;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class SlidingWindowCluster {

    // 用于统计临时数据
    public AtomicLong tempCounter;


    private final Scene scene;
    /**
     * Window length in milliseconds, matching the millisecond scores in the sorted set.
     */
    private final long windowTime;

    public static final String REDIS_KEY_PREFIX = "LIMITER_SLIDING_WINDOW_";
    public final String redisKey;

    public SlidingWindowCluster(Scene scene, String accountId) {
        this.tempCounter = new AtomicLong(0);
        this.scene = scene;
        this.redisKey = REDIS_KEY_PREFIX + accountId + "_" + scene.getCode();
        this.windowTime = TimeUnit.MILLISECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
    }

    public void allowRequest() {
        if (this.scene.isAsync()) {
            try (JedisClient jedis = SlidingWindowCluster.getJedisClient()) {
                long count = jedis.zcard(getAsyncKey());
                // The message reports the configured maxCount, not the set size that was read.
                if (count >= this.scene.getMaxCount()) {
                    String msg = "Operate was terminated by Limiter. code: " + this.scene.getName() + " maxCount: " + this.scene.getMaxCount();
                    EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
                    throw new KDException(BosErrorCode.limitOverMaxCount, msg);
                } else {
                    // This method does not add to the _ASYNC set; it only counts the request
                    // locally.
                    SlidingWindowScheduler.getInstance();
                    tempCounter.incrementAndGet();
                }
            }
        } else {
            // The script removes members scored from 0 to now - window inclusive, then adds this
            // request only if fewer than ARGV[3] remain. The member is the timestamp followed by
            // the current count, so two requests in the same millisecond stay distinct. Example:
            // maxCount 3, window 1000, entries at 100, 600 and 900. At 1200, entries up to 200 are
            // removed, leaving 2, so "12002" is added and 1 is returned.
            String luaScript = "redis.call('zremrangebyscore', KEYS[1], 0, ARGV[2]) " +
                    "local num = redis.call('zcard', KEYS[1]) " +
                    "if num < tonumber(ARGV[3]) then " +
                    "redis.call('zadd', KEYS[1], ARGV[1], ARGV[1] .. num) " +
                    "return 1 " +
                    "else " +
                    "return 0 " +
                    "end";

            long now = Instant.now().toEpochMilli();
            //score, 有序集合中的 "分数"
            String timestamp = Long.toString(now);
            // This is the inclusive upper bound of the scores to remove; an entry scored exactly
            // now - windowTime is dropped.
            String start = Long.toString(now - windowTime);
            String limit = Long.toString(this.scene.getMaxCount());
            try (JedisClient jedis = SlidingWindowCluster.getJedisClient()) {
                long ret = (long) jedis.eval(luaScript, 1, redisKey, timestamp, start, limit);
                // 0 means the set was already full, in which case nothing was added.
                if (ret == 0) {
                    String msg = "Operate was terminated by Limiter. code: " + this.scene.getName() + " maxCount: " + this.scene.getMaxCount();
                    EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
                    throw new KDException(BosErrorCode.limitOverMaxCount, msg);
                }
            }
        }
    }

    /**
     * Uses the limiter's own Redis region setting when present, otherwise the default sessionless
     * setting. Callers must close the returned client.
     */
    public static JedisClient getJedisClient() {
        // 获取租户单独配置的 redis 配置
        String configKey = CacheConfigKeys.getSessionlessConfigKey(Limiter.REDIS_LIMIT_REGION);
        String url = System.getProperty(configKey);
        // 租户单独配置不存在时用默认的
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        //  new 出来的需要自行 close
        return RedisFactory.getJedisClient(url);
    }

    public boolean getIsAsync() {
        return this.scene.isAsync();
    }


    public String getAsyncKey() {
        // Separate key for the asynchronous set, so it does not mix with the synchronous set under
        // redisKey.
        return this.redisKey+"_ASYNC";
    }

    /**
     * Returned in milliseconds.
     */
    public long getWindowTime() {
        return this.windowTime;
    }

    public long getMaxCount() {
        return this.scene.getMaxCount();
    }

}
