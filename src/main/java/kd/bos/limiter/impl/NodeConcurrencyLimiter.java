/*
 * Limits concurrency on one node by keeping, per store key, a Guava cache whose entries are the
 * live permits; the cache size is checked against the scene's concurrency. allow fetches or
 * creates the cache for the key, evicts expired entries, then under a per-key lock compares the
 * size with the limit and inserts an entry keyed by a new unique ID. Release removes that entry,
 * and a permit also ends when its write-time expiry, the scene's lock timeout, passes. CACHES and
 * LOCKS are static and shared by every instance on the node, and updateCache swaps in caches with
 * a new timeout for one scene.
 */
package kd.bos.limiter.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.limiter.AbstractLimiter;
import kd.bos.limiter.conf.RateLimiterConfig;
import kd.bos.limiter.constant.LimitType;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.scene.ConcurrentInstance;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeConcurrencyLimiter extends AbstractLimiter {

    private static final Logger LOGGER = LoggerFactory.getLogger(NodeConcurrencyLimiter.class);

    /**
     * 单机限流 Cache 池
     * key = storeKey
     */
    public static final Map<String, Cache<String, NodeCacheValue>> CACHES = new ConcurrentHashMap<>();

    /**
     * key = storeKey
     * 锁 key 与 CACHES 中的 key 一致
     * 使用 computeIfAbsent
     */
    public static final Map<String, Lock> LOCKS = new ConcurrentHashMap<>();

    /**
     * 构造函数
     *
     * @param scene   ConcurrentScene
     * @param bizCode bizCode
     */
    public NodeConcurrencyLimiter(ConcurrentScene scene, String bizCode) {
        this.scene = scene;
        this.sceneCode = scene.getSceneCode();
        this.bizCode = bizCode;
        // Requires a request context; ConcurrencyLimiter.acquire only builds this class after
        // confirming that a tenant is present.
        this.tenantID = RequestContext.get().getTenantId();
        this.storeKey = AbstractLimiter.getStoreKey(this.sceneCode, bizCode);
    }

    /**
     * 并发限流实现
     * <p>获取锁</p>
     *
     * @return 获取并发结果，true：获取并发量成功，false：获取并发量失败
     */
    @Override
    public boolean allow() {
        // Misconfigured scenes fail open: a scene that is not of the local-config type or not of
        // node range is allowed rather than refused.
        if (scene.getLimitType() != LimitType.LOCAL_CONFIG.getCode() || scene.getRange() != Range.NODE.getCode()) {
            LOGGER.error("limitType or Range error. LimitType=" + scene.getLimitType() + ", Range=" + scene.getRange());
            return true;
        }

        try {

            String key = getStoreKey(sceneCode, bizCode);
            Cache<String, NodeCacheValue> cache = getCache(key);
            // getCache returns null only when the cache map has reached its cap and this key has
            // no cache yet; the call is then allowed.
            if (cache == null) {
                LOGGER.error("the CACHES has reached its max limit.");
                return true;
            }

            // uniqueID
            this.uniqueID = Long.toString(ID.genLongId());

            // 构建对象
            NodeCacheValue nodeCacheValue = new NodeCacheValue();
            nodeCacheValue.setUserID(getCurrUserID());
            nodeCacheValue.setTraceID(getTraceID());

            // Expired entries are evicted first, so size counts only permits still within the lock
            // timeout.
            cache.cleanUp();
            Lock lock = getLock(key);
            // The per-key lock makes the size check and the put atomic among threads on this node.
            // For example, with concurrency 3 and three live entries, a fourth caller gets false.
            lock.lock();
            try {
                // 获取信息
                if (cache.size() >= scene.getConcurrency()) {
                    return false;
                }
                // 放入缓存
                cache.put(uniqueID, nodeCacheValue);
                return true;
            } catch (Exception e) {
                // A failure while writing is logged and control falls through to the final return,
                // so errors allow the call.
                LOGGER.error("NodeConcurrencyLimiter: An error occurred while writing into Cache. ", e);
            } finally {
                lock.unlock();
            }

        } catch (Exception e) {
            LOGGER.error("NodeConcurrencyLimiter: An error occurred while acquiring. ", e);
        }

        return true;
    }

    /**
     * 释放锁，直接删除 storeKey 下面的 MAP 的当前 uniqueID
     */
    @Override
    public void release() {
        release(storeKey, uniqueID);
    }

    /**
     * 释放锁
     *
     * @param concurrentID 请求并发 ID
     */
    public static void release(String concurrentID) {
        ConcurrentInstance instance;
        try {
            instance = AbstractLimiter.decode(concurrentID);
        } catch (Exception e) {
            LOGGER.error("decode failed. concurrentID = " + concurrentID + ", " + e.getMessage());
            return;
        }

        if (instance != null) {
            String sceneCode = instance.getSceneCode();
            String bizCode = instance.getBizCode();
            String cacheKey = instance.getUniqueID();
            release(getStoreKey(sceneCode, bizCode), cacheKey);
        }
    }

    /**
     * 释放锁
     *
     * @param mapKey   map 的 Key
     * @param cacheKey cache 中的 key
     */
    private static void release(String mapKey, String cacheKey) {

        // With no cache for this key, nothing was acquired under it on this node.
        Cache<String, NodeCacheValue> cache = CACHES.get(mapKey);
        if (cache == null) {
            return;
        }

        // Invalidating a key that is absent does nothing, so releasing twice is harmless.
        cache.invalidate(cacheKey);
    }

    /**
     * 释放锁，AutoCloseable 是为了能让这个类使用 try-with-resources 书写方式
     *
     * @throws Exception 异常
     */
    @Override
    public void close() throws Exception {
        release();
    }

    /**
     * 更新本地缓存的超时时间
     *
     * @param sceneCode   场景Code
     * @param lockTimeout 超时时间
     */
    public static void updateCache(String sceneCode, long lockTimeout) {
        // An empty scene code or a timeout of zero or less leaves the caches unchanged.
        if (StringUtils.isEmpty(sceneCode) || lockTimeout <= 0) {
            return;
        }

        // 锁超时时间 = 缓存超时时间
        for (String key : CACHES.keySet()) {

            // Only caches whose key starts with the key prefix, the scene code and the delimiter
            // belong to this scene.
            if (key.startsWith(KEY_SUFFIX + sceneCode + DELIMITER)) {
                Cache<String, NodeCacheValue> cache = CacheBuilder.newBuilder()
                        .maximumSize(RateLimiterConfig.getCacheMaxSize())
                        .expireAfterWrite(lockTimeout, TimeUnit.SECONDS)
                        .build();
                // 保留已持有的许可
                cache.putAll(CACHES.get(key).asMap());
                CACHES.put(key, cache);
            }
        }
    }

    /**
     * 根据 key 获取一把本节点的锁
     * <p>
     * 该锁不一定是真实获取并发的锁，还需要去 Cache 中判断才能获取
     *
     * @param key key
     * @return Lock
     */
    private Lock getLock(String key) {
        // computeIfAbsent gives every caller for the same key the same lock instance.
        LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
        return LOCKS.get(key);
    }

    /**
     * 根据 key 获取 Cache
     *
     * @param key key
     * @return Cache
     */
    private Cache<String, NodeCacheValue> getCache(String key) {
        // 客户端可能会发送不同的 BIZ_CODE，所以当 CACHES 规模量大时。作出一些保护
        if (CACHES.size() < RateLimiterConfig.getConcurrentMapMaxSize()) {
            // Once CACHES reaches the configured cap, no new keys are added, but keys already
            // present are still returned.
            CACHES.computeIfAbsent(key, k -> CacheBuilder.newBuilder()
                    .maximumSize(RateLimiterConfig.getCacheMaxSize())
                    .expireAfterWrite(scene.getLockTimeout(), TimeUnit.SECONDS)
                    .build()
            );
        }

        return CACHES.get(key);
    }

    /**
     * 获取当前TraceID
     *
     * @return 返回当前TraceID
     */
    private String getTraceID() {
        // 获取当前 TraceID
        RequestContext context = RequestContext.get();
        // Without a context or a trace ID, the stored permit carries a null trace ID.
        if (context == null) {
            return null;
        }

        String traceID = context.getTraceId();
        if (StringUtils.isEmpty(traceID)) {
            return null;
        }

        return traceID;
    }

}
