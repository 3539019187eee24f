/*
 * Hands out concurrency permits for a scene code and business code, picking a cluster-wide or
 * node-local limiter from the scene's range. It returns a pass-through object whose ID is -1 when
 * the input is invalid, there is no tenant, or the scene is missing, disabled or not of the
 * local-config type. acquire copies the scene and asks the chosen limiter to allow the call; on
 * refusal it logs, reports a limit event, counts the refusal by range and throws
 * AcquireFailedException. The returned object keeps the range and limiter, so release or close
 * must be called on it to free the permit. The static release instead routes a concurrent ID by
 * the scene's current range.
 */
package kd.bos.limiter.impl;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.govern.eventdata.reporter.EventDataReporter;
import kd.bos.govern.eventdata.types.LimitEvent;
import kd.bos.limiter.AbstractLimiter;
import kd.bos.limiter.constant.LimitType;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.scene.ConcurrentInstance;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.redis.JedisClient;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 并发限流器
 */
public class ConcurrencyLimiter implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConcurrencyLimiter.class);

    /**
     * 不限流时的并发 ID
     */
    private static final String NO_LIMIT_ID = "-1";
    /**
     * 并发范围
     */
    private int range;

    /**
     * 限流器实例
     */
    public AbstractLimiter limiter;
    /**
     * 是否不限流
     */
    private boolean noLimit = false;

    /**
     * 并发控制的正则验证
     * 只允许字母、数字、_、:、.
     */
    public static final String regex = "^[a-zA-Z0-9_:.]+$";

    /**
     * 监控对象
     */
    public static final KDCounter counter = KDCounter.build("concurrency_rate_limiter", "Concurrency Rate Limiter", "limit_range");

    /**
     * 获取并发通行证（ConcurrencyLimiter 对象）
     * <p>如果当前场景不参与限流，则返回一个不限流的 {@link ConcurrencyLimiter} 对象</p>
     * <p>不限流 {@link ConcurrencyLimiter} 对象，其 ConcurrentID == '-1'</p>
     * <p>但是如果被限流，则抛出异常 {@link AcquireFailedException}</p>
     *
     * @param sceneCode   获取并发通行证的操作类型，共享限流配置（ConcurrentScene）
     *                    不能为空
     * @param bizCode     该次并发操作的业务代码
     *                    不能为空，且长度最大为 1000
     * @param isHeartbeat 是否开启心跳机制
     * @return 返回 ConcurrencyLimiter 对象
     * <p>建议使用 ConcurrencyLimiter 封装的 try-with-resources 写法： </p>
     * try(ConcurrencyLimiter limiter = acquire(sceneCode, bizCode, isHeartbeat);){
     *     //限流 CODE
     * }
     * <p> 使用时误传非约定好 sceneCode，会影响其他业务场景的并发 </p>
     */
    public static ConcurrencyLimiter acquire(String sceneCode, String bizCode, boolean isHeartbeat) {

        // Invalid input never blocks the caller: an empty scene or business code gives a no-limit
        // object instead of an exception.
        if (StringUtils.isEmpty(sceneCode) || StringUtils.isEmpty(bizCode)) {
            LOGGER.warn("sceneCode or bizCode was empty.");
            return getNoLimiter();
        }
        // Business codes longer than 1000 characters are let through unlimited rather than
        // rejected; a code of exactly 1000 characters is still limited.
        if (bizCode.length() > 1000) {
            LOGGER.warn("bizCode is invalid.");
            return getNoLimiter();
        }

        RequestContext context = RequestContext.get();
        // Limiting needs a request context with a tenant, and the node limiter's constructor reads
        // the tenant ID from it; without one, control falls to the no-limit object at the end.
        if (context != null && !StringUtils.isEmpty(context.getTenantId())) {

            // 根据 SceneCode 查询场景，查询不到即不限流
            ConcurrentScene originalScene = ConcurrentSceneManager.scenes.get(sceneCode);
            if (originalScene == null) {
                LOGGER.warn("There wasn't the matching scene for this sceneCode:" + sceneCode);
                return getNoLimiter();
            }

            // LimitType 只支持 0 并发类型，获取其它类型时即不限流
            if (originalScene.getLimitType() != LimitType.LOCAL_CONFIG.getCode()) {
                return getNoLimiter();
            }

            // 场景未开启限流时，即不限流
            if (!originalScene.isLimitEnable()) {
                return getNoLimiter();
            }

            // 拷贝一份场景使用，避免改动共享的场景配置；拷贝失败时使用原场景
            ConcurrentScene scene;
            try {
                scene = (ConcurrentScene) originalScene.clone();
            } catch (CloneNotSupportedException e) {
                LOGGER.error(e.getMessage());
                scene = originalScene;
            }

            // 获取作用范围判断使用哪种限流实现
            int range = scene.getRange();

            ConcurrencyLimiter concurrencyLimiter = new ConcurrencyLimiter();
            // The range is kept so that release can later cast limiter to the class that matches
            // it.
            concurrencyLimiter.range = range;

            // 集群限制范围
            if (range == Range.CLUSTER.getCode()) {
                ClusterConcurrencyLimiter clusterLimiter = new ClusterConcurrencyLimiter(scene, bizCode);

                if (isHeartbeat) {
                    clusterLimiter.setHeartbeat(true);
                }
                // A refusal is not turned into a no-limit result: it logs, reports a limit event,
                // increments the counter under the CLUSTER label and throws, so the caller gets no
                // object to release.
                if (!clusterLimiter.allow()) {
                    String s = String.format("Operation has been rate-limited [%s](%s), the maximum concurrency is %s",
                            scene.getSceneName(), scene.getSceneCode(), scene.getConcurrency());
                    LOGGER.error(s);
                    EventDataReporter.report(LimitEvent.FunctionLimitEvent.getInstance(), s);
                    counter.labels(Range.CLUSTER.name()).inc();
                    throw new AcquireFailedException();
                }
                concurrencyLimiter.limiter = clusterLimiter;
            }

            // 节点限制范围
            if (range == Range.NODE.getCode()) {
                // Same flow as the cluster branch, but checked against this node's cache and
                // counted under the NODE label.
                NodeConcurrencyLimiter nodeLimiter = new NodeConcurrencyLimiter(scene, bizCode);
                if (isHeartbeat) {
                    nodeLimiter.setHeartbeat(true);
                }
                if (!nodeLimiter.allow()) {
                    String s = String.format("Operation has been rate-limited [%s](%s), the maximum concurrency is %s",
                            scene.getSceneName(), scene.getSceneCode(), scene.getConcurrency());
                    LOGGER.error(s);
                    EventDataReporter.report(LimitEvent.FunctionLimitEvent.getInstance(), s);
                    counter.labels(Range.NODE.name()).inc();
                    throw new AcquireFailedException();
                }
                concurrencyLimiter.limiter = nodeLimiter;
            }

            return concurrencyLimiter;
        }
        return getNoLimiter();
    }

    /**
     * 获取并发通行证（ConcurrencyLimiter 对象）
     * <p>该方法与 acquire(String sceneCode, String bizCode, boolean isHeartbeat) 作用相同，但是 isHeartbeat 默认为 false。</p>
     *
     * @param sceneCode 获取并发通行证的操作类型，共享限流配置（ConcurrentScene）
     * @param bizCode   该次并发操作的业务代码
     * @return 返回 ConcurrencyLimiter 对象
     * @see ConcurrencyLimiter#acquire(String sceneCode, String bizCode, boolean isHeartbeat) 该方法的详细使用说明
     */
    public static ConcurrencyLimiter acquire(String sceneCode, String bizCode) {
        return acquire(sceneCode, bizCode, false);
    }

    /**
     * 释放 ConcurrentID
     *
     * @param concurrentID 请求并发 ID
     */
    public static void release(String concurrentID) {

        // IDs from no-limit objects hold no permit, so there is nothing to free.
        if (NO_LIMIT_ID.equals(concurrentID)) {
            return;
        }

        ConcurrentInstance instance;
        try {
            // The ID decodes to the scene code, business code and unique ID; an ID that cannot be
            // decoded is logged and ignored.
            instance = AbstractLimiter.decode(concurrentID);
        } catch (Exception e) {
            LOGGER.error("decode failed. concurrentID = " + concurrentID + ", " + e.getMessage());
            return;
        }

        if (instance != null) {
            String sceneCode = instance.getSceneCode();
            ConcurrentScene scene = ConcurrentSceneManager.scenes.get(sceneCode);
            if (scene != null) {
                // Routing uses the range of the scene as it is registered now, not as it was when
                // the permit was acquired.
                int sceneRange = scene.getRange();
                if (sceneRange == Range.CLUSTER.getCode()) {
                    // 集群
                    ClusterConcurrencyLimiter.release(concurrentID);
                }
                if (sceneRange == Range.NODE.getCode()) {
                    // 节点
                    NodeConcurrencyLimiter.release(concurrentID);
                }
            }
        }

    }

    /**
     * 释放资源
     */
    public void release() {
        if (noLimit) {
            return;
        }
        try {
            // The cast matches the class that acquire stored for this range, and any exception
            // while closing is logged, so release never throws.
            if (range == Range.CLUSTER.getCode()) {
                // 集群
                ClusterConcurrencyLimiter clusterLimiter = (ClusterConcurrencyLimiter) limiter;
                clusterLimiter.close();
            }
            if (range == Range.NODE.getCode()) {
                // 节点
                NodeConcurrencyLimiter nodeLimiter = (NodeConcurrencyLimiter) limiter;
                nodeLimiter.close();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * 获取唯一ID
     *
     * @return 返回唯一ID
     */
    public String getConcurrentID() {
        if (noLimit) {
            return NO_LIMIT_ID;
        }
        return limiter.getConcurrentID();
    }

    /**
     * 当前操作用户是否正在被统计锁
     *
     * @param sceneCode 并发操作类型，共享限流配置（ConcurrentScene）
     * @param bizCode   该次并发操作的业务代码
     * @return 返回是否正在被统计锁
     */
    public static boolean isLockingUser(String sceneCode, String bizCode) {
        ConcurrentScene scene = ConcurrentSceneManager.scenes.get(sceneCode);
        // Only cluster scenes keep their holders in the shared Redis hash, so node scenes and
        // unknown codes answer false.
        if (scene == null || scene.getRange() != Range.CLUSTER.getCode()) {
            return false;
        }
        String key = AbstractLimiter.getStoreKey(sceneCode, bizCode);
        if (StringUtils.isEmpty(key)) {
            return false;
        }
        try (JedisClient jedis = ClusterConcurrencyLimiter.getJedisClient()) {
            // 获取当前缓存中所有元素数
            long len = jedis.hlen(key);
            // Empty hashes and hashes with 10000 or more entries are skipped, so hgetAll only runs
            // on bounded sizes; a hash with 10000 holders yields false even if the user is among
            // them.
            if (len <= 0 || len >= 10000) {
                return false;
            }
            Map<String, String> allData = jedis.hgetAll(key);
            for (String value : allData.values()) {
                // Each value is split on underscores and its first segment is compared with the
                // current user ID; values with fewer than two segments are skipped. For example,
                // "u1_t9" matches user u1, while a bare "u1" is ignored.
                String[] strings = value.split("_");
                if (strings.length < 2) {
                    continue;
                }
                if (AbstractLimiter.getCurrUserID().equals(strings[0])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 当前操作是否在操作超时历史记录中
     *
     * @param sceneCode 并发操作类型，共享限流配置（ConcurrentScene）
     * @param bizCode   该次并发操作的业务代码
     * @return 是否在历史记录中
     */
    public static boolean hasSlowOperate(String sceneCode, String bizCode) {
        return ClusterSlowRecorder.hasSlow(sceneCode, bizCode, null);
    }

    /**
     * 获取一个 不限流对象
     *
     * @return 没有策略的 ConcurrencyLimiter 对象（noLimit = true）
     */
    static ConcurrencyLimiter getNoLimiter() {
        ConcurrencyLimiter limiter = new ConcurrencyLimiter();
        limiter.noLimit = true;
        return limiter;
    }

    public boolean getNoLimit() {
        return noLimit;
    }

    @Override
    public void close() throws Exception {
        // Lets the permit be used in try-with-resources; closing just releases it.
        release();
    }
}
