/*
 * Keeps, per limiter hash key, a Redis sorted set at key + "_log" of users whose slot was held
 * longer than a scene's slow threshold, scored by the time of recording. release calls record with
 * the field's value just before deleting it, and the check runs asynchronously; hasSlow answers
 * whether the current user has such an entry.
 */
package kd.bos.limiter.impl;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.limiter.conf.RateLimiterConfig;
import kd.bos.redis.JedisClient;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群限流的慢查询记录器
 */
public class ClusterSlowRecorder {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterSlowRecorder.class);

    public static final String LOG_KEY_SUFFIX = "_log";

    /**
     * 3 core and 5 max threads with a 100-slot queue; DiscardPolicy silently drops tasks when
     * full, so under load records are lost and release never blocks.
     */
    private static final ExecutorService loggerService = new ThreadPoolExecutor(
        3,5,60,TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(100),
        new ThreadPoolExecutor.DiscardPolicy()
    );

    static void record(String redisKey, String value, long slowThreshold) {
        if(!RateLimiterConfig.isLogSlow()){
            return;
        }
        if(StringUtils.isEmpty(value)){
            return;
        }

        // The end time is taken before queuing, so pool delay does not lengthen the measured
        // duration.
        long endTime = Instant.now().toEpochMilli();
        loggerService.execute(() -> {
            try {
                // 用户id_开始时间_线程id_traceId
                String[] strings = value.split("_");
                if(strings.length < 2){
                    return;
                }
                String userID = strings[0];
                String timestamp = strings[1];
                if(StringUtils.isEmpty(userID)){
                    return;
                }
                if(StringUtils.isEmpty(timestamp)){
                    return;
                }
                long startTime = Long.parseLong(timestamp);
                // With threshold 10, start 1000 and end 12000 give 11000 > 10000, so the user is
                // recorded.
                if(endTime - startTime > slowThreshold * 1000L){
                    String logKey = redisKey + LOG_KEY_SUFFIX;

                    // Lua 脚本：清理过期记录后写入本次慢记录
                    String lua = "redis.call('zremrangebyscore', KEYS[1], 0, ARGV[1]) " +
                            "redis.call('zadd', KEYS[1], ARGV[2], ARGV[3]) ";

                    // The script drops members scored at or below now minus the expiry (default
                    // 1800 s), then adds the user scored by now; ZADD updates an existing member's
                    // score, so one user keeps a single entry.
                    long now = Instant.now().toEpochMilli();
                    try (JedisClient jedisClient = ClusterConcurrencyLimiter.getJedisClient()) {
                        jedisClient.eval(lua, 1, logKey, Long.toString(now - RateLimiterConfig.getSlowRecordExpireTime() * 1000L), Long.toString(now), userID);
                    }
                }
            } catch (Exception e) {
                // Errors stay in the pool thread and are logged by message only.
                LOGGER.error(e.getMessage());
            }
        });
    }

    static boolean hasSlow(String sceneCode, String bizCode, String condition) {
        String key = ClusterConcurrencyLimiter.getStoreKey(sceneCode, bizCode);
        key = key + LOG_KEY_SUFFIX;

        // When a condition is given the member becomes user_Base64(UTF-8 condition); record here
        // writes only the bare user id.
        String member = ClusterConcurrencyLimiter.getCurrUserID();
        if (!StringUtils.isEmpty(condition)) {
            member = member + "_" + Base64.getEncoder().encodeToString(condition.getBytes(StandardCharsets.UTF_8));
        }

        Double ret;
        try (JedisClient jedis = ClusterConcurrencyLimiter.getJedisClient()) {
            ret = jedis.zscore(key, member);
        }
        // A missing key or member gives null, hence false; entries older than the expiry still
        // count until a later record call prunes them.
        return ret != null && ret > 0D;
    }
}
