/*
 * Applies per-account rate limits for a scene before a request proceeds. checkAndRecord looks up
 * the scene, builds a key from the account id and scene code, and dispatches on the scene's
 * algorithm and range to a handler cached in one of the static maps, created on first use for that
 * key. A handler's allowRequest throws a KDException with limitOverMaxCount when the limit is
 * exceeded; only that exception is counted and rethrown, while any other failure is logged and the
 * request goes on.
 */
package kd.bos.limiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.algorithm.Counter;
import kd.bos.limiter.algorithm.FixedWindowCluster;
import kd.bos.limiter.algorithm.FixedWindowNode;
import kd.bos.limiter.algorithm.FixedWindowThread;
import kd.bos.limiter.algorithm.RequestsCleaner;
import kd.bos.limiter.algorithm.SlidingWindowCluster;
import kd.bos.limiter.algorithm.SlidingWindowNode;
import kd.bos.limiter.algorithm.SlidingWindowThread;
import kd.bos.limiter.constant.Algorithm;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.scene.Scene;
import kd.bos.limiter.scene.SceneManager;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.LimiterUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 限流处理类
 */
public class Limiter {
    private static final Logger LOGGER = LoggerFactory.getLogger(Limiter.class);

    /**
     * 计数器处理器
     */
    private static final Map<String, Counter> COUNTER_MAP = new ConcurrentHashMap<>();

    /**
     * 固定窗口-单节点处理器
     */
    private static final Map<String, FixedWindowNode> FIXED_WINDOW_NODE_MAP = new ConcurrentHashMap<>();

    /**
     * 滑动窗口-单节点处理器
     */
    public static final Map<String, SlidingWindowNode> SLIDING_WINDOW_NODE_MAP = new ConcurrentHashMap<>();

    /**
     * 固定窗口-单线程处理器
     */
    private static final Map<String, FixedWindowThread> FIXED_WINDOW_THREAD_MAP = new ConcurrentHashMap<>();

    /**
     * 滑动窗口-单线程处理器
     */
    private static final Map<String, SlidingWindowThread> SLIDING_WINDOW_THREAD_MAP = new ConcurrentHashMap<>();

    /**
     * 固定窗口-集群限流处理器
     */
    public static final Map<String, FixedWindowCluster> FIXED_WINDOW_CLUSTER_MAP = new ConcurrentHashMap<>();

    /**
     * 滑动窗口-集群限流处理器
     */
    public static final Map<String, SlidingWindowCluster> SLIDING_WINDOW_CLUSTER_MAP = new ConcurrentHashMap<>();

    public static final String REDIS_LIMIT_REGION = "rate_limiter";

    /**
     * Monitoring counter incremented once for each rejected request, before the rejection is
     * rethrown.
     */
    public static final KDCounter counter = KDCounter.build(REDIS_LIMIT_REGION, "Rate Limiter");

    /**
     * 限流预处理
     * 超过限流次数时会抛出异常，外面需要捕获处理，截流该次请求
     * 其他异常只记录日志，不做限流，直接允许请求
     *
     * @param sceneCode 场景编码
     */
    public static void checkAndRecord(String sceneCode) {
        try {
            RequestContext requestContext = RequestContext.get();
            // 如果系统未启动完成或者当前请求没有账套信息就直接返回，不处理，并不进行抛异常处理
            if (!LimiterUtil.isSystemBootFinish() || StringUtils.isEmpty(requestContext.getAccountId())) {
                return;
            }
            // 根据场景编码获取场景信息，如果场景信息为空或者限流开关关闭直接返回，不处理，并不进行抛异常处理
            Scene scene = SceneManager.getScene(sceneCode);
            if (scene == null || !scene.isLimitEnable()) {
                return;
            }

            String accountId = requestContext.getAccountId();
            // Keys look like acct1_S1, so each account gets its own handler per scene.
            String key = accountId + "_" + sceneCode;

            // 根据限流类型执行不同的限流逻辑
            // count=> 计数器
            if (scene.getAlgorithm() == Algorithm.COUNTER) {
                // 计数器只对web rpc请求进行限流
                if (!isWebRpc()) {
                    // Requests that are not web RPC skip the counter entirely, and the counter
                    // applies only to the thread range.
                    return;
                }
                Range range = scene.getRange();
                if (range == Range.THREAD) {
                    // Only the first handler created for a key is kept, built from the scene as it
                    // was then; later calls reuse it.
                    COUNTER_MAP.computeIfAbsent(key, k -> new Counter(scene));
                    Counter counter = COUNTER_MAP.get(key);
                    // Throws the limit exception when over the count; the return value is not
                    // used.
                    counter.allowRequest();
                }
            }

            // fixed=> 固定窗口
            if (scene.getAlgorithm() == Algorithm.FIXED_WINDOW) {
                Range range = scene.getRange();
                // 单节点
                if (range == Range.NODE && !StringUtils.isEmpty(accountId)) {
                    FIXED_WINDOW_NODE_MAP.computeIfAbsent(key, k ->
                            new FixedWindowNode(scene));
                    FixedWindowNode fixedWindow = FIXED_WINDOW_NODE_MAP.get(key);
                    fixedWindow.allowRequest();
                }
                // 单线程
                if (range == Range.THREAD) {
                    FIXED_WINDOW_THREAD_MAP.computeIfAbsent(key, k -> new FixedWindowThread(scene));
                    FixedWindowThread fixedWindowThread = FIXED_WINDOW_THREAD_MAP.get(key);
                    fixedWindowThread.allowRequest();
                }
                // 集群
                if (range == Range.CLUSTER) {
                    // Cluster handlers are also given the account id.
                    FIXED_WINDOW_CLUSTER_MAP.computeIfAbsent(key,
                            k -> new FixedWindowCluster(scene, accountId));
                    FixedWindowCluster fixedWindowCluster = FIXED_WINDOW_CLUSTER_MAP.get(key);
                    fixedWindowCluster.allowRequest();
                }
            }

            // slide=> 滑动窗口
            if (scene.getAlgorithm() == Algorithm.SLIDING_WINDOW) {
                Range range = scene.getRange();
                // 单节点
                if (range == Range.NODE && !StringUtils.isEmpty(accountId)) {
                    SLIDING_WINDOW_NODE_MAP.computeIfAbsent(key,
                            k -> new SlidingWindowNode(scene));
                    SlidingWindowNode slidingWindowNode = SLIDING_WINDOW_NODE_MAP.get(key);
                    // The cleaner is started on every request that takes this node-range
                    // sliding-window path.
                    slidingWindowNode.allowRequest();
                    // 启动请求记录的清理
                    RequestsCleaner.start();
                }
                // 单线程
                if (range == Range.THREAD) {
                    SLIDING_WINDOW_THREAD_MAP.computeIfAbsent(key,
                            k -> new SlidingWindowThread(scene));
                    SlidingWindowThread slidingWindowThread = SLIDING_WINDOW_THREAD_MAP.get(key);
                    slidingWindowThread.allowRequest();
                }
                // 集群
                if (range == Range.CLUSTER) {
                    SLIDING_WINDOW_CLUSTER_MAP.computeIfAbsent(key,
                            k -> new SlidingWindowCluster(scene, accountId));
                    SlidingWindowCluster slidingWindowCluster = SLIDING_WINDOW_CLUSTER_MAP.get(key);
                    slidingWindowCluster.allowRequest();
                }
                return;
            }
        } catch (Exception e) {
            // Only the over-limit error is rethrown so that callers can reject the request; other
            // KDExceptions fall through to logging.
            if (e instanceof KDException) {
                if (((KDException) e).getErrorCode() == BosErrorCode.limitOverMaxCount) {
                    counter.inc();
                    throw e;
                }
            }
            // 异常时，只打印日志，不影响其他逻辑。
            LOGGER.error("Limiter check and record ERROR. ", e);
        }
    }

    /**
     * True only when the limiter.is_web_rpc entry in ThreadTruck holds Boolean true. An absent
     * entry, false, or a non-Boolean value, whose failed cast is caught, all give false.
     */
    private static boolean isWebRpc() {
        Object objWebRpc = ThreadTruck.get("limiter.is_web_rpc");
        if (objWebRpc == null) {
            return false;
        }
        try {
            boolean isWebRpc = (Boolean) objWebRpc;
            if (!isWebRpc) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the live map itself, so callers see and can change the node handlers.
     */
    public static Map<String, SlidingWindowNode> getSlidingWindowNodeMap() {
        return SLIDING_WINDOW_NODE_MAP;
    }
}
