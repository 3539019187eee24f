/*
 * Counts requests for one account and scene in a Redis store shared across nodes, using fixed time
 * windows. In synchronous mode, each request runs a Lua script that increments a counter and
 * checks it at once. In asynchronous mode, a request only reads a per-window counter whose key
 * ends with the formatted current time, and adds to the local tempCounter. The Redis counter is
 * not written by this class in that mode. Both modes report a limit event and throw once the
 * maximum is exceeded.
 */
package kd.bos.limiter.algorithm;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.scene.Scene;
import kd.bos.limiter.scheduler.FixedWindowScheduler;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

/**
 * 分布式, 固定窗口限流
 */
public class FixedWindowCluster {

    private final Scene scene;

    /**
     * 限流窗口开启期间的访问量
     */
    public AtomicLong tempCounter;

    /**
     * Set by getKeySuffix to match the window length (hours, minutes or days), and left unchanged
     * when the window is none of those.
     */
    public TimeUnit AsyncWindowTime;

    /**
     * 缓存中的数据
     * 窗口开启期间的数据(期间访问量),
     * t1时间窗口 数据
     * t2时间窗口 数据
     */
    public static final String REDIS_KEY_PREFIX = "LIMITER_FIXED_WINDOW_";
    /**
     * Built as prefix + accountId + "_" + scene code, so each account and scene has its own
     * counter.
     */
    public final String redisKey;


    /**
     * Held in seconds because it is passed as the Redis expire time and matched against 3600, 60
     * and 86400 in getKeySuffix.
     */
    private final long windowTime;

    public FixedWindowCluster(Scene scene, String accountId) {
        this.tempCounter = new AtomicLong(0);
        this.scene = scene;
        this.redisKey = REDIS_KEY_PREFIX + accountId + "_" + scene.getCode();
        this.windowTime = TimeUnit.SECONDS.convert(scene.getWindowTime(), scene.getWindowTimeUnit());
    }

    public void allowRequest() {
        if (this.scene.isAsync()) {
            String keySuffix = getKeySuffix();
            // A null suffix means the window is not exactly one hour, minute or day, and in that
            // case asynchronous mode neither checks nor counts the request.
            if (null != keySuffix) {
                try (JedisClient jedis = FixedWindowCluster.getJedisClient()) {
                    String counter = jedis.get(getAsyncKey());
                    // A missing key counts as zero, so the first request of a new window always
                    // passes this read.
                    if (counter != null && Long.parseLong(counter) >= this.scene.getMaxCount()) {
                        String msg = "Operate was terminated by Limiter. code: " + this.scene.getName() + " maxCount: " + counter;
                        EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
                        throw new KDException(BosErrorCode.limitOverMaxCount, msg);
                    }
                    FixedWindowScheduler.getInstance();
                    // The request is counted locally here; the Redis counter checked above is not
                    // changed by this method.
                    this.tempCounter.incrementAndGet();
                }
            }
        } else {
            // The increment and the expire run as one atomic script. The expire is only set when
            // the result is 1, so the window starts at the first request after the key has expired
            // and is not extended by later requests.
            String luaScript = "local current" +
                    " current = redis.call('incrby',KEYS[1],ARGV[1])" +
                    " if tonumber(current) == 1 then" +
                    " redis.call('expire',KEYS[1],ARGV[2])" +
                    " end" +
                    " return current";

            String increment = "1";
            try (JedisClient jedis = FixedWindowCluster.getJedisClient()) {
                // Example: windowTime 60 and maxCount 5. The sixth call within those 60 seconds
                // gets 6 back and is rejected, and the key is still incremented for each rejected
                // call.
                long current = (long) jedis.eval(luaScript, 1, redisKey, increment, Long.toString(windowTime));
                if (current > this.scene.getMaxCount()) {
                    String msg = "Operate was terminated by Limiter. code: " + this.scene.getName() + " maxCount: " + current;
                    EventDataReporter.report(LimitEvent.ComponentLimitEvent.getInstance(), msg);
                    throw new KDException(BosErrorCode.limitOverMaxCount, msg);
                }
            }
        }
    }

    /**
     * Uses the limiter's own Redis region setting when that system property exists, otherwise the
     * default sessionless setting. The returned client must be closed by the caller, which is why
     * each use here is a try-with-resources.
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

    private String getKeySuffix() {
        LocalDateTime now = LocalDateTime.now();
        // The cast keeps only exact whole-window lengths; for example 2 hours (7200 seconds)
        // reaches the default branch.
        switch ((int) windowTime) {
            case 3600:
                AsyncWindowTime = TimeUnit.HOURS;
                return now.format(DateTimeFormatter.ofPattern("yyyyMMddHH"));
            case 60:
                AsyncWindowTime = TimeUnit.MINUTES;
                return now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
            case 86400:
                AsyncWindowTime = TimeUnit.DAYS;
                return now.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            default:
                return null;
        }
    }


    /**
     * For a one-hour window the key is redisKey + "_" + the current time as yyyyMMddHH, so each
     * clock hour gets its own key; any other unsupported window length produces the text "null" as
     * the suffix.
     */
    public String getAsyncKey() {
        return redisKey + "_" + getKeySuffix();
    }

    public boolean getIsAsync() {
        return this.scene.isAsync();
    }

}
