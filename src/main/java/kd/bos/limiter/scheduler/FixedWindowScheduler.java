/*
 * Runs a background flush that, every 5 seconds on one thread, copies the locally counted hits of
 * each async fixed-window cluster in Limiter.FIXED_WINDOW_CLUSTER_MAP into Redis. Request code
 * adds to a cluster's tempCounter, and each pass takes that count and resets it to zero. It then
 * adds the count to the cluster's async key with a Lua script that sets the expiry only when it
 * creates the key. The instance, and with it the thread, is built on the first getInstance call.
 * Errors are swallowed per cluster, so one failing cluster does not stop the others.
 */
package kd.bos.limiter.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.algorithm.FixedWindowCluster;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * @desc 固定窗口异步写redis
 */
public class FixedWindowScheduler {

    /**
     * Once the holder has its instance, any further construction throws, so only one flush thread
     * is started.
     */
    private FixedWindowScheduler() {
        if (Holder.INSTANCE != null) {
            throw new IllegalStateException("Already initialized.");
        }
        // scheduleWithFixedDelay starts each pass 5 seconds after the previous one ends, so a slow
        // Redis never makes passes overlap.
        ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        final long delay = 5;
        service.scheduleWithFixedDelay(() -> {
            for (final FixedWindowCluster fixedWindowCluster : Limiter.FIXED_WINDOW_CLUSTER_MAP.values()) {
                try {
                    if (!fixedWindowCluster.getIsAsync()) {
                        continue;
                    }
                    // 只有临时计数中有值时才写入redis
                    if (fixedWindowCluster.tempCounter.get() <= 0) {
                        continue;
                    }
                    // Units other than MINUTES, HOURS and DAYS keep "0" here.
                    String expire = "0";
                    // 分钟，过期时间90秒；小时，过期时间1.5个小时；天，过期时间36个小时；
                    switch (fixedWindowCluster.AsyncWindowTime) {
                        case MINUTES:
                            // 过期时间比窗口时间略长
                            expire = "90";
                            break;
                        case HOURS:
                            expire = "5400";
                            break;
                        case DAYS:
                            expire = "129600";
                            break;
                        default:
                            break;
                    }
                    // Both branches add ARGV[1]. Only the branch that finds the key missing also
                    // sets the expiry, so later flushes in the same window do not push the TTL
                    // out.
                    String luaScript = "if redis.call('EXISTS', KEYS[1]) == 1 then "
                            + "redis.call('incrby', KEYS[1], ARGV[1]) "
                            + "else redis.call('incrby', KEYS[1], ARGV[1]) "
                            + "redis.call('expire', KEYS[1], ARGV[2]) end";
                    // 获取redis地址
                    String configKey = CacheConfigKeys.getSessionlessConfigKey(Limiter.REDIS_LIMIT_REGION);
                    // The Redis address is read again on every pass from the limit region's
                    // property, falling back to the default sessionless key when that property is
                    // unset.
                    String url = System.getProperty(configKey);
                    if (url == null) {
                        configKey = CacheConfigKeys.getSessionlessConfigKey(null);
                        url = System.getProperty(configKey);
                    }
                    // getAndSet(0) runs while the eval arguments are built, so the counter is
                    // already zero when the script runs. A failed eval does not put the taken
                    // count back.
                    try (final JedisClient jedisClient = RedisFactory.getJedisClient(url)) {
                        jedisClient.eval(luaScript, 1,
                                fixedWindowCluster.getAsyncKey(), Long.toString(fixedWindowCluster.tempCounter.getAndSet(0)), expire);
                    }
                    // A 5 ms pause between clusters spreads the Redis calls: with 20 async
                    // clusters, a pass lasts at least 100 ms. An interrupt only cuts that pause
                    // short.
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

    /**
     * The first call initializes Holder, which builds the instance and starts the flush thread.
     * Later calls return that same instance.
     */
    public static FixedWindowScheduler getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final FixedWindowScheduler INSTANCE = new FixedWindowScheduler();
    }
}
