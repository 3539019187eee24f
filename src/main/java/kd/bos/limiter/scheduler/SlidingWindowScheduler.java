/*
 * Keeps a Redis sorted set per sliding-window cluster whose members are scored by epoch
 * milliseconds. Every 2 seconds, async clusters with pending local hits push up to 200 of them
 * into their set. Each push first drops members older than the window and never lets the set
 * exceed the cluster's maxCount. Every 60 seconds, a second task trims old members from every
 * cluster's set. Both tasks resolve the Redis address per cluster, falling back to the default
 * sessionless key.
 */
package kd.bos.limiter.scheduler;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.algorithm.SlidingWindowCluster;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * @desc 滑动窗口异步写redis
 */
public class SlidingWindowScheduler {

    private SlidingWindowScheduler() {
        if (Holder.INSTANCE != null) {
            throw new IllegalStateException("Already initialized.");
        }
        // Two threads let the 60 s trim run without waiting behind the 2 s flush, and the other
        // way round.
        ScheduledExecutorService service = Executors.newScheduledThreadPool(2);

        // 数据保存，每2秒
        {
            final long delay = 2;
            service.scheduleWithFixedDelay(() -> {
                for (final SlidingWindowCluster slidingWindowCluster : Limiter.SLIDING_WINDOW_CLUSTER_MAP.values()) {
                    try {
                        if (!slidingWindowCluster.getIsAsync()) {
                            continue;
                        }
                        // 只有临时计数中有值时才写入redis
                        if (slidingWindowCluster.tempCounter.get() <= 0) {
                            continue;
                        }
                        // 获取redis地址
                        String configKey = CacheConfigKeys.getSessionlessConfigKey(Limiter.REDIS_LIMIT_REGION);
                        String url = System.getProperty(configKey);
                        if (url == null) {
                            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
                            url = System.getProperty(configKey);
                        }
                        // ARGV is start, limit, increment and now. The script removes members
                        // scored at or below start, then adds min(limit − remaining, increment)
                        // members scored now, named now followed by 1, 2 and so on. For example,
                        // with limit 100, 95 remaining and increment 10, left is 5: five members
                        // are added and the other 5 hits are not recorded.
                        final String luaScript = "redis.call('zremrangebyscore', KEYS[1], 0, ARGV[1]) "
                                + "local num = redis.call('zcard', KEYS[1]) "
                                + "if num < tonumber(ARGV[2]) then "
                                + "local left = tonumber(ARGV[2]) - redis.call('zcard', KEYS[1]) "
                                + "local increment = tonumber(ARGV[3]) "
                                + "local min = (left < increment) and left or increment "
                                + "for i=1, min do "
                                + "redis.call('zadd', KEYS[1], ARGV[4], ARGV[4] .. i) "
                                + "end end";
                        long now = Instant.now().toEpochMilli();
                        String timestamp = Long.toString(now);
                        // The window time is subtracted from epoch milliseconds, so it is taken in
                        // milliseconds.
                        String start = Long.toString(now - slidingWindowCluster.getWindowTime());
                        String limit = Long.toString(slidingWindowCluster.getMaxCount());
                        // The counter is reset before the cap applies, so hits above 200 are not
                        // carried over: 350 pending hits send 200 and the other 150 are not
                        // recorded.
                        long counter = slidingWindowCluster.tempCounter.getAndSet(0);
                        // 单次最多写入200条
                        if (counter > 200L) {
                            counter = 200L;
                        }
                        try (final JedisClient jedisClient = RedisFactory.getJedisClient(url)) {
                            jedisClient.eval(luaScript, 1,
                                    slidingWindowCluster.getAsyncKey(), start, limit, Long.toString(counter), timestamp);
                        }
                        // A 5 ms pause between clusters spreads the Redis calls. An interrupt only
                        // shortens it.
                        try {
                            TimeUnit.MILLISECONDS.sleep(5);
                        } catch (InterruptedException interruptedException) {
                            // do nothing
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }, delay, delay, TimeUnit.SECONDS);
        }
        // 移除zset中窗口外的记录，每60秒
        {
            final long delay = 60;
            // This pass covers async and non-async clusters alike, so sets keep shrinking even
            // when no flush touches them.
            service.scheduleWithFixedDelay(() -> {
                for (final SlidingWindowCluster slidingWindowCluster : Limiter.SLIDING_WINDOW_CLUSTER_MAP.values()) {
                    try {
                        String configKey = CacheConfigKeys.getSessionlessConfigKey(Limiter.REDIS_LIMIT_REGION);
                        String url = System.getProperty(configKey);
                        if (url == null) {
                            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
                            url = System.getProperty(configKey);
                        }
                        final String luaScript = "redis.call('zremrangebyscore', KEYS[1], 0, ARGV[1]) ";
                        long now = Instant.now().toEpochMilli();
                        String start = Long.toString(now - slidingWindowCluster.getWindowTime());
                        try (final JedisClient jedisClient = RedisFactory.getJedisClient(url)) {
                            jedisClient.eval(luaScript, 1, slidingWindowCluster.getAsyncKey(), start);
                        }
                        try {
                            // A 100 ms pause between clusters: 30 clusters make a trim pass last
                            // at least 3 s.
                            TimeUnit.MILLISECONDS.sleep(100);
                        } catch (InterruptedException interruptedException) {
                            // do nothing
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }, delay, delay, TimeUnit.SECONDS);
        }
    }

    /**
     * The first call initializes Holder, which builds the instance and starts both tasks.
     */
    public static SlidingWindowScheduler getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final SlidingWindowScheduler INSTANCE = new SlidingWindowScheduler();
    }
}
