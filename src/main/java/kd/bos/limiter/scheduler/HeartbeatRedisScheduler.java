/*
 * Keeps Redis hash fields of running tasks alive by rewriting a timestamp inside their values.
 * Callers register a task with add (Redis key, hash field, value) and drop it with remove. Both
 * act on the shared EXECUTING_TASKS map, and add also makes sure the single scheduler thread is
 * started. Each pass checks every entry: entries older than the timeout are dropped, and entries
 * younger than the send threshold are skipped. Every other entry has the second
 * underscore-separated part of its value set to the current milliseconds and written back through
 * a script that only touches existing fields. A 0 reply means the field is gone in Redis, so the
 * entry is dropped here too.
 */
package kd.bos.limiter.scheduler;

import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.limiter.JClient;
import kd.bos.redis.JedisClient;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @desc 心跳续约调度
 */
public class HeartbeatRedisScheduler {

    private static final Logger LOGGER = LoggerFactory.getLogger(HeartbeatRedisScheduler.class);
    /**
     * Returns 1 after HSET only when the field already exists. Otherwise it returns 0 and writes
     * nothing, so a renewal never re-creates a released task's field.
     */
    public static final String LUA =
            "if redis.call('HEXISTS', KEYS[1], ARGV[1]) == 1 then "
            + "redis.call('HSET', KEYS[1], ARGV[1], ARGV[2]) return 1 else return 0 "
            + "end";
    // 管理正在执行的任务
    public static final ConcurrentHashMap<Key, Value> EXECUTING_TASKS = new ConcurrentHashMap<>();

    /**
     * The delay is read once here. Changing the delay property later does not reschedule the
     * running task.
     */
    private HeartbeatRedisScheduler() {
        if (Holder.INSTANCE != null) {
            throw new IllegalStateException("Already initialized.");
        }
        ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        service.scheduleWithFixedDelay(() -> {
            // The ConcurrentHashMap iterator does not fail when add or remove run during the pass,
            // and iterator.remove deletes from the shared map.
            final Iterator<Map.Entry<Key, Value>> iterator = EXECUTING_TASKS.entrySet().iterator();
            long now;
            long timestamp;
            String originalHashValue;
            while (iterator.hasNext()) {
                try {
                    Map.Entry<Key, Value> entry = iterator.next();
                    now = Instant.now().toEpochMilli();
                    // The instant is set when add creates the Value, and this loop never changes
                    // it. Both age checks therefore count from registration: with the defaults, an
                    // entry is renewed on every pass from 60 s onward and dropped after 18,000,000
                    // ms.
                    timestamp = entry.getValue().getInstant().toEpochMilli();
                    // 超过超时时间则直接移除该任务，默认5个小时，可通过System配置；
                    if (now - timestamp > getTimeout() * 60L * 1000L) {
                        // 删除本地的key，不再进行续约
                        iterator.remove();
                        continue;
                    }
                    // For example, an entry registered 30,000 ms ago is below the default 60,000
                    // ms threshold and is left for a later pass.
                    if (now - timestamp < getSendTimeThreshold() * 1000L) {
                        continue;
                    }
                    originalHashValue = entry.getValue().getHashValue();
                    // updateTimestamp writes parts[1], which needs at least one underscore. Values
                    // without one are dropped instead of being renewed.
                    if (StringUtils.isEmpty(originalHashValue) || !originalHashValue.contains("_")) {
                        // 如果脏数据则删掉
                        iterator.remove();
                        continue;
                    }
                    final String updatedValue = updateTimestamp(originalHashValue);
                    long ret;
                    try {
                        // 更新超时时间，如果redis数据不存在，则不更新，防止创建；
                        try (final JedisClient jedisClient = JClient.get()) {
                            // eval returns the script's integer reply as a Long, which is unboxed
                            // here. A non-integer reply would throw into the outer catch.
                            ret = (long) jedisClient.eval(LUA, 1, entry.getKey().getRedisKey(),
                                    entry.getKey().getHashKey(), updatedValue);
                        }
                    } finally {
                        // The sleep is in finally so that a failed Redis call still waits 100 ms.
                        // A pass over 600 due entries takes at least 60 s, and an interrupt here
                        // reaches the outer catch.
                        TimeUnit.MILLISECONDS.sleep(100);
                    }
                    if (ret == 0) {
                        // 说明任务被释放了
                        iterator.remove();
                    }
                } catch (Exception e) {
                    // Errors are logged only when isLog is true. The loop then moves on to the
                    // next entry, which stays in the map.
                    logError("An error occurred while updating Redis", e);
                }
            }
        }, getDelay(), getDelay(), TimeUnit.SECONDS);
    }

    /**
     * Null or empty keys are ignored. Because the check is "greater than", the map can reach
     * maxSize + 1 entries. Beyond that, adds return without tracking, including adds that would
     * only replace an existing key.
     */
    public static void add(String redisKey, String hashKey, String hashValue) {
        if (StringUtils.isEmpty(redisKey) || StringUtils.isEmpty(hashKey)) {
            return;
        }
        // 先判断任务是否达到上限
        if (EXECUTING_TASKS.size() > getMaxSize()) {
            return;
        }
        // Adding an existing key replaces its Value, which restarts its age from now.
        EXECUTING_TASKS.put(new Key(redisKey, hashKey), new Value(hashValue));
        // 确保调度已启动
        getInstance();
    }

    /**
     * Only stops local renewal. The Redis field is left as it is.
     */
    public static void remove(String redisKey, String hashKey) {
        EXECUTING_TASKS.remove(new Key(redisKey, hashKey));
    }

    /**
     * The split limit of 3 keeps later underscores intact: "a_b_c_d" becomes ["a","b","c_d"], and
     * the result is "a_<nowMillis>_c_d".
     */
    private static String updateTimestamp(String originalString) {
        // 使用下划线分割字符串
        String[] parts = originalString.split("_", 3);

        // 获取当前时间戳
        String currentTimestamp = Long.toString(Instant.now().toEpochMilli());

        // 将第二个时间戳替换为当前时间戳
        parts[1] = currentTimestamp;
        return String.join("_", parts);
    }

    private static void logError(String msg, Exception e) {
        if (isLog()) {
            LOGGER.error(msg, e);
        }
    }

    public static HeartbeatRedisScheduler getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final HeartbeatRedisScheduler INSTANCE = new HeartbeatRedisScheduler();
    }

    /**
     * Two Keys are equal when both strings are equal, and the pair is what identifies a task in
     * EXECUTING_TASKS.
     */
    public static class Key {
        String redisKey;
        String hashKey;

        public Key(String redisKey, String hashKey) {
            this.redisKey = redisKey;
            this.hashKey = hashKey;
        }

        public String getRedisKey() {
            return redisKey;
        }

        public void setRedisKey(String redisKey) {
            this.redisKey = redisKey;
        }

        public String getHashKey() {
            return hashKey;
        }

        public void setHashKey(String hashKey) {
            this.hashKey = hashKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Key key = (Key) o;
            return Objects.equals(redisKey, key.redisKey) && Objects.equals(hashKey,
                    key.hashKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(redisKey, hashKey);
        }
    }

    /**
     * instant defaults to the moment the Value is built, and the renewal loop measures age from
     * it.
     */
    public static class Value {
        Instant instant = Instant.now();
        String hashValue;

        public Value(String hashValue) {
            this.hashValue = hashValue;
        }

        public Instant getInstant() {
            return instant;
        }

        public void setInstant(Instant instant) {
            this.instant = instant;
        }

        public String getHashValue() {
            return hashValue;
        }

        public void setHashValue(String hashValue) {
            this.hashValue = hashValue;
        }
    }

    // 5秒一次
    private static int getDelay() {
        // Read only when the constructor schedules the task.
        return Integer.getInteger("limiter.heartbeat.redisScheduler.delay", 5);
    }

    // 默认5个小时
    private static int getTimeout() {
        // Counted in minutes: 300 × 60 × 1000 = 18,000,000 ms.
        return Integer.getInteger("limiter.heartbeat.redisScheduler.timeout", 300);
    }

    // 100万
    private static int getMaxSize() {
        return Integer.getInteger("limiter.heartbeat.redisScheduler.queue.maxSize", 1000000);
    }

    /**
     * Counted in seconds and compared against the entry's registration age.
     */
    private static int getSendTimeThreshold() {
        return Integer.getInteger("limiter.heartbeat.redisScheduler.sendTimeThreshold", 60);
    }

    /**
     * Parsed on every call, so logging can be switched on while the scheduler is running.
     */
    private static boolean isLog() {
        return Boolean.parseBoolean(System.getProperty("limiter.heartbeat.redisScheduler.isLog", "false"));
    }
}
