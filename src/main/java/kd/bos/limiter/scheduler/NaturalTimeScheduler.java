/*
 * Syncs the natural-time clusters in GatewayLimiter.NATURAL_TIME_CLUSTER_MAP with Redis every 5
 * seconds on one thread. For each cluster, it pushes the hits counted locally since the last pass
 * into the cluster's Redis key. It then reads the shared total back into currentCounter, so local
 * decisions see the cluster-wide count as of the last pass. The Redis address is resolved once,
 * when the singleton is first built.
 */
package kd.bos.limiter.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.limiter.GatewayLimiter;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.algorithm.NaturalTimeCluster;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.StringUtils;

public class NaturalTimeScheduler {

    /**
     * 36 × 60 × 60 = 129,600 seconds, or 36 hours.
     */
    public final static long KEY_EXPIRE = 36 * 60 * 60L;
    public static final String LOOP_DELAY_KEY = "limiter.apiGateway.schedule.loopDelay";
    public static final int DEFAULT_LOOP_DELAY = 10;
    /**
     * This value is read only when the constructor schedules the task, so assigning it after the
     * first getInstance call has no effect.
     */
    public static long SCHEDULE_DELAY = 5;

    private NaturalTimeScheduler() {
        if (Holder.INSTANCE != null) {
            throw new IllegalStateException("Already initialized.");
        }
        String configKey = CacheConfigKeys.getSessionlessConfigKey(Limiter.REDIS_LIMIT_REGION);
        String redisUrl = System.getProperty(configKey);
        if (redisUrl == null) {
            // 用户没有配置，则使用默认的集群
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            redisUrl = System.getProperty(configKey);
        }
        // The address is captured once, so later changes to the property are not picked up.
        final String url = redisUrl;
        ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        service.scheduleWithFixedDelay(() -> {
            for (final NaturalTimeCluster naturalTimeCluster : GatewayLimiter.NATURAL_TIME_CLUSTER_MAP.values()) {
                // A fresh client is opened for each cluster on each pass. An exception skips the
                // rest of that cluster's work, including the pause.
                try (final JedisClient jedisClient = RedisFactory.getJedisClient(url)) {
                    String key = naturalTimeCluster.getRedisKey();
                    if (naturalTimeCluster.tempCounter.get() > 0) {
                        // 累加临时计数，key不存在时初始化并设置过期时间
                        long increment = naturalTimeCluster.tempCounter.getAndSet(0);
                        // The expiry is set only on the pass that finds the key absent. Later
                        // increments keep the existing TTL.
                        if (!jedisClient.exists(key)) {
                            jedisClient.incrBy(key, increment);
                            jedisClient.expire(key, KEY_EXPIRE);
                        } else {
                            jedisClient.incrBy(key, increment);
                        }
                    }
                    // 从redis读取当前计数到本地
                    String ret = jedisClient.get(key);
                    // A missing key is read as a count of 0.
                    if (StringUtils.isEmpty(ret)) {
                        ret = "0";
                    }
                    // A value outside the int range makes parseInt throw, and currentCounter keeps
                    // its previous value.
                    naturalTimeCluster.currentCounter = Integer.parseInt(ret);
                    // The pause between clusters is read on every use, defaulting to 10 ms.
                    TimeUnit.MILLISECONDS.sleep(getLoopDelay());
                } catch (Exception e) {
                    // do nothing
                }
            }
        }, SCHEDULE_DELAY, SCHEDULE_DELAY, TimeUnit.SECONDS);
    }

    public static NaturalTimeScheduler getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final NaturalTimeScheduler INSTANCE = new NaturalTimeScheduler();
    }

    private int getLoopDelay() {
        return Integer.getInteger(LOOP_DELAY_KEY, DEFAULT_LOOP_DELAY);
    }
}
