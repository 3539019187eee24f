/*
 * Decides whether a message with a given unique id was already seen within a scene's duplicate
 * window, using one Redis sorted set per scene and business key. acquire validates its input and
 * the scene settings, then runs a Lua script on a bounded thread pool and waits at most the
 * timeout for the answer. It returns false only when Redis reports the id as already present. Bad
 * input, unknown or disabled scenes, Redis errors, rejected tasks and timeouts all return true.
 */
package kd.bos.limiter;

import java.time.Instant;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.limiter.conf.RateLimiterConfig;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.redis.JedisClient;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicateLimiter {
    private static final Logger LOGGER = LoggerFactory.getLogger(DuplicateLimiter.class);

    /**
     * bizCode may contain only letters, digits and underscores.
     */
    public static final String regex = "^[a-zA-Z0-9_]+$";

    /**
     * Drops members scored at or before ARGV[1], then adds the unique id scored ARGV[2] only if it
     * is absent; zadd NX returns 1 for a new member and 0 for one already in the window.
     */
    public static final String LUA_SCRIPT = "redis.call('zremrangebyscore', KEYS[1], 0, ARGV[1]) return redis.call('zadd', KEYS[1], 'NX', ARGV[2], ARGV[3]) ";

    /**
     * Shared by all callers; its pool sizes and queue capacity are read from RateLimiterConfig
     * once, when the class loads.
     */
    private static final ExecutorService service = new ThreadPoolExecutor(
            RateLimiterConfig.getDuplicateCoreSize(),
            RateLimiterConfig.getDuplicateMaxSize(),
            60,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(RateLimiterConfig.getQueueCapacity()),
            // 线程与队列已满时取消任务，acquire 不再等到超时
            (task, executor) -> ((Future<?>) task).cancel(false));

    /**
     * 作为消息去重使用。
     *
     * @param sceneCode
     * @param bizCode
     * @param uniqueID  业务的唯一标识
     * @param timeout   超时时间（秒）
     * @return
     */
    public static boolean acquire(String sceneCode, String bizCode, String uniqueID, long timeout) {
        // 1、参数校验，参数不合法时返回true
        if (StringUtils.isEmpty(sceneCode) || StringUtils.isEmpty(bizCode) || StringUtils.isEmpty(uniqueID) || timeout <= 0) {
            LOGGER.error("params input were error.");
            return true;
        }
        if (!bizCode.matches(regex)) {
            LOGGER.warn("bizCode is invalid.");
            return true;
        }
        // Ids longer than 1000 characters are let through without being checked against Redis.
        if (uniqueID.length() > 1000) {
            LOGGER.warn("uniqueID is too long.");
            return true;
        }
        // 2、如果限流开关关闭，也直接返回true。
        int max = 300;
        // Waiting is capped at 300 seconds, so a request for 600 waits 300.
        if (timeout > max) {
            timeout = max;
        }
        ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);
        if (scene == null) {
            // 2.1、如果不存在指定场景，返回true。
            LOGGER.error("the scene doesn't exist. sceneCode=" + sceneCode);
            return true;
        }
        // Only scenes with limit type 1 are deduplicated here; any other type passes.
        if (scene.getLimitType() != 1) {
            return true;
        }
        if (!scene.isLimitEnable()) {
            return true;
        }
        String key = AbstractLimiter.getStoreKey(sceneCode, bizCode);
        // The Redis work runs on the pool so that the caller's wait can be bounded by timeout.
        Future<Boolean> future = service.submit(() -> {
            // 3、 调用lua脚本，并进行结果处理。
            long now = Instant.now().toEpochMilli();
            // Window start in milliseconds: with a 60 second window and now at 1,000,000, ARGV[1]
            // is 940,000, so older entries are removed before the check.
            String argv1 = Long.toString(now - TimeUnit.MILLISECONDS.convert(scene.getDuplicateWindowTime(), TimeUnit.SECONDS));
            String argv2 = Long.toString(now);
            // Starts at 1 so that a Redis failure counts as a new message.
            long ret = 1L;

            try {
                JedisClient jedis = JClient.get();
                try {
                    ret = (Long) jedis.eval(LUA_SCRIPT, 1, key, argv1, argv2, uniqueID);
                } finally {
                    // 归还连接
                    if (jedis != null) {
                        // Hands the connection back whether or not eval succeeded.
                        jedis.close();
                    }
                }
            } catch (Exception e) {
                LOGGER.error("get redis client error", e);
            }
            return ret == 1L;
        });
        // A timeout, a cancellation by the rejection handler or an execution error leaves this at
        // true.
        boolean ret = true;
        try {
            ret = future.get(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("acquire error", e);
        }
        return ret;
    }

    /**
     * 作为消息去重使用。
     * 超时时间默认10S
     *
     * @param sceneCode
     * @param bizCode
     * @param uniqueID  业务的唯一标识
     * @return
     */
    public static boolean acquire(String sceneCode, String bizCode, String uniqueID) {
        // Waits 10 seconds by default.
        long timeout = 10;
        return acquire(sceneCode, bizCode, uniqueID, timeout);
    }
}
