/*
 * Opens a Redis client for the rate limiter. The URL comes from the system property for the
 * rate_limiter region, or from the default sessionless property when that one is unset; callers in
 * these files close the client after use.
 */
package kd.bos.limiter;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;

public class JClient {

    public static JedisClient get() {
        String configKey = CacheConfigKeys.getSessionlessConfigKey(Limiter.REDIS_LIMIT_REGION);
        String url = System.getProperty(configKey);

        // Only an absent property triggers the fallback; an empty value is used as it is.
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }

        return RedisFactory.getJedisClient(url);
    }

}
