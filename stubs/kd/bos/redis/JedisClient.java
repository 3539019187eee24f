/*
 * Stand-in for the platform's JedisClient: a pooled Jedis connection, given back on close().
 */
package kd.bos.redis;

import java.util.Map;

import redis.clients.jedis.Jedis;

public class JedisClient implements AutoCloseable {

    private final Jedis jedis;

    JedisClient(Jedis jedis) {
        this.jedis = jedis;
    }

    public Object eval(String script, int keyCount, String... params) {
        return jedis.eval(script, keyCount, params);
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public boolean exists(String key) {
        return jedis.exists(key);
    }

    public long incrBy(String key, long increment) {
        return jedis.incrBy(key, increment);
    }

    public long expire(String key, long seconds) {
        return jedis.expire(key, seconds);
    }

    public long zcard(String key) {
        return jedis.zcard(key);
    }

    public Double zscore(String key, String member) {
        return jedis.zscore(key, member);
    }

    public long hlen(String key) {
        return jedis.hlen(key);
    }

    public String hget(String key, String field) {
        return jedis.hget(key, field);
    }

    public Map<String, String> hgetAll(String key) {
        return jedis.hgetAll(key);
    }

    public long hdel(String key, String... fields) {
        return jedis.hdel(key, fields);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
