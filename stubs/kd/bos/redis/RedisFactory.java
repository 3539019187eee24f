/*
 * Stand-in for the platform's RedisFactory: hands on to Jedis, one pool per URL.
 */
package kd.bos.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.JedisPool;

public class RedisFactory {

    private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<>();

    /**
     * 取一个连接，用完后需要 close 归还
     *
     * @param url redis 地址，如 redis://127.0.0.1:6379/0
     */
    public static JedisClient getJedisClient(String url) {
        return new JedisClient(POOLS.computeIfAbsent(url, JedisPool::new).getResource());
    }
}
