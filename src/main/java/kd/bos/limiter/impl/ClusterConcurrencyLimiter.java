/*
 * Caps how many requests for one scene and business code run at once across the cluster, keeping
 * one Redis hash field per running request, keyed by a generated id with value
 * user_start_thread_trace. allow() first deletes stale fields, then a Lua script adds this request
 * only while the field count is below the scene's concurrency, after which the hash expiry is
 * refreshed and the field may be handed to the heartbeat scheduler. Instance release, static
 * release by encoded id and close all end in the private release, which passes the field to
 * ClusterSlowRecorder and deletes it. Redis errors and unsupported scene settings let the request
 * through.
 */
package kd.bos.limiter.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.ksql.shell.timeout.CancelTaskManager;
import kd.bos.limiter.AbstractLimiter;
import kd.bos.limiter.Limiter;
import kd.bos.limiter.conf.RateLimiterConfig;
import kd.bos.limiter.constant.LimitType;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.scene.ConcurrentInstance;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.limiter.scheduler.HeartbeatRedisScheduler;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群并发限流器
 */
public class ClusterConcurrencyLimiter extends AbstractLimiter {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterConcurrencyLimiter.class);

    public ClusterConcurrencyLimiter(ConcurrentScene scene, String bizCode) {
        this.scene = scene;
        this.sceneCode = scene.getSceneCode();
        this.bizCode = bizCode;
        this.tenantID = RequestContext.get().getTenantId();
        this.storeKey = getStoreKey(sceneCode, bizCode);
    }

    @Override
    protected boolean allow() {
        // Only a LOCAL_CONFIG limit type with CLUSTER range is enforced here; any other
        // combination is logged and allowed.
        if (scene.getLimitType() == LimitType.LOCAL_CONFIG.getCode() && scene.getRange() == Range.CLUSTER.getCode()) {

            long now = System.currentTimeMillis();

            try {
                // 删除执行时间过长的请求
                Map<String, String> allData = null;
                try (JedisClient jedis = getJedisClient()) {
                    long len = jedis.hlen(storeKey);
                    // The sweep reads the hash only when it has 1 to 9999 fields; with 10000 or
                    // more nothing is read or deleted and the Lua check alone decides.
                    if (len > 0 && len < 10000) {
                        allData = jedis.hgetAll(storeKey);
                    }
                }
                if (allData != null && allData.size() > 0) {
                    List<String> delList = new ArrayList<>();
                    for (Map.Entry<String, String> entry : allData.entrySet()) {
                        String field = entry.getKey();
                        String value = entry.getValue();
                        
                        // Values follow getRedisHashValue's layout; one with fewer than two parts
                        // has no start time and is kept.
                        String[] strings = value.split("_");
                        if(strings.length < 2){
                        	continue;
                        }
                        long timestamp = Long.parseLong(strings[1]);
                        
                        // With a lock timeout of 60, a field started 61000 ms ago gives 61000 >
                        // 60000 and is removed. With single-user limit on, every field of the
                        // current user is also removed, so that user's new request replaces the
                        // earlier one.
                        if (now - timestamp > scene.getLockTimeout() * 1000L //超时的锁要自动进行释放
                                || (scene.isSingleUserLimit1() && getCurrUserID().equals(strings[0]))) {
                            delList.add(field);
                            // The thread id and trace id come from parts 2 and 3; "null" is what
                            // getRedisHashValue writes when there is no trace id. Any parse or
                            // cancel error is logged and the sweep continues.
                            if(scene.isTimeoutKillSQL()){
                                try{
                                    //Kill SQL
                                    long threadID = Long.parseLong(strings[2]);
                                    String traceID = strings[3];
                                    if(!StringUtils.isEmpty(traceID) && !"null".equals(traceID)){
                                        CancelTaskManager.get().killQueryCancelTask(threadID, traceID);
                                    }
                                } catch (Exception ex){
                                    LOGGER.error("Kill SQL ERROR.", ex);
                                }
                            }
                        }
                    }

                    // All stale fields are removed in a single HDEL on a fresh connection.
                    if (delList.size() > 0) {
                        try (JedisClient jedis = getJedisClient()) {
                            jedis.hdel(storeKey, delList.toArray(new String[0]));
                        }
                    }
                }

                // A new id per allow() call is kept on the instance, so the later release deletes
                // exactly this field.
                uniqueID = Long.toString(ID.genLongId());
                String value = getRedisHashValue(now);

                // Lua 脚本：未达到并发上限时写入当前请求
                String lua = "if redis.call('HLEN', KEYS[1]) < tonumber(ARGV[1]) then redis.call('HSET', KEYS[1], ARGV[2], ARGV[3]) return 1 else return 0 end";

                long ret;
                try (JedisClient jedis = getJedisClient()) {
                    // The Lua script makes the count check and HSET atomic, so two nodes cannot
                    // both pass the last free slot. With concurrency 5, a hash of 4 fields gets
                    // the new field and returns 1; with 5 fields it returns 0.
                    ret = (Long) jedis.eval(lua, 1, storeKey, Long.toString(scene.getConcurrency()),
                            uniqueID, value);
                }

                // On rejection nothing is written and the hash expiry is left as it was.
                if (ret != 1) {
                    return false;
                }
                
                // Expiry is refreshed on each successful acquire (default 7200 s), so a hash that
                // gets no new requests eventually disappears even if fields were never released.
                try (JedisClient jedis = getJedisClient()) {
                	jedis.expire(storeKey, RateLimiterConfig.getHashExpireTime());
                }

                if (isHeartbeat) {
                    // 交给心跳调度器维护
                    HeartbeatRedisScheduler.add(storeKey, uniqueID, value);
                }

                return true;

            } catch (Exception e) {
                // redis 出错时放行
                LOGGER.error("ClusterConcurrencyLimiter: An error occurred while acquiring. ", e);
                // Any exception in the sweep, script or expire lets the request through; a field
                // already written by the script stays until it is released, swept or expired.
                return true;
            }
        } else {
            LOGGER.error("limitType or Range error. LimitType=" + scene.getLimitType() + ", Range=" + scene.getRange());
            return true;
        }
    }

    // 业务代码需要在 finally 块中调用
    @Override
    public void release() {
        release(storeKey, uniqueID, scene.getSlowThreshold());
    }

    /**
     * Rebuilds key and id from an encoded concurrent id; a decode failure or unknown scene is
     * logged and nothing is deleted, and a null instance is ignored.
     */
    public static void release(String concurrentID) {
        ConcurrentInstance instance;
        try {
            instance = decode(concurrentID);
        } catch (Exception e) {
            LOGGER.error("decode failed. concurrentID = " + concurrentID + ", " + e.getMessage());
            return;
        }

        if (instance != null) {
            String sceneCode = instance.getSceneCode();
            String key = getStoreKey(sceneCode, instance.getBizCode());
            ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);

            if (scene == null) {
                LOGGER.error("decode failed. concurrentID = " + concurrentID);
            } else {
                release(key, instance.getUniqueID(), scene.getSlowThreshold());
            }
        }
    }

    /**
     * The field is read before HDEL so the slow recorder still sees its start time.
     */
    private static void release(String key, String uniqueID, long slowThreshold) {
        try (JedisClient jedis = getJedisClient()) {
            // 记录慢操作查询的日志
            String value = jedis.hget(key, uniqueID);
            ClusterSlowRecorder.record(key, value, slowThreshold);
            // 从并发队列中去掉
            jedis.hdel(key, uniqueID);
        }
    }

    @Override
    public void close() throws Exception {
        // Heartbeat tracking is dropped before the field is deleted.
        if (isHeartbeat) {
            HeartbeatRedisScheduler.remove(storeKey, uniqueID);
        }
        release();
    }

    // 生成hash表的value：当前用户_时间_当前线程ID_traceId
    private String getRedisHashValue(long now) {
        // User 42, time 1000, thread 7 and no trace id give "42_1000_7_null"; the sweep and
        // ClusterSlowRecorder split on "_" by position.
        StringBuilder valueBuilder = new StringBuilder();
        valueBuilder.append(getCurrUserID()).append("_").append(now).append("_").append(Thread.currentThread().getId());
        valueBuilder.append("_");
        String traceId = "null";
        RequestContext context = RequestContext.get();
        if(context != null){
            String id = context.getTraceId();
            if(!StringUtils.isEmpty(id)){
                traceId = id;
            }
        }
        valueBuilder.append(traceId);
        return valueBuilder.toString();
    }

    /**
     * The Redis URL comes from the system property for the limiter region's sessionless config
     * key, falling back to the default key when unset; ClusterSlowRecorder uses the same client.
     */
    static JedisClient getJedisClient() {
        String configKey = CacheConfigKeys.getSessionlessConfigKey(Limiter.REDIS_LIMIT_REGION);
        String url = System.getProperty(configKey);
        if (url == null) {
            configKey = CacheConfigKeys.getSessionlessConfigKey(null);
            url = System.getProperty(configKey);
        }
        return RedisFactory.getJedisClient(url);
    }
}
