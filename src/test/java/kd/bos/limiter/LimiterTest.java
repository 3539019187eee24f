/*
 * Tests request limiting through Limiter.checkAndRecord, which returns quietly to let a call
 * through and throws KDException with limitOverMaxCount to refuse it. Setup maps accounts acc1 and
 * acc2 to tenants and to their own H2 databases, fills each with scenes, and then calls
 * SceneManager.load, which keeps scenes per account. Each test starts as acc1/t1/user 1. The
 * scenes cover counter, fixed-window and sliding-window algorithms over thread, node and cluster
 * ranges, and cluster counts are held in redis.
 */
package kd.bos.limiter;

import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import io.prometheus.client.CollectorRegistry;
import kd.bos.cache.CacheConfigKeys;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.limiter.algorithm.FixedWindowCluster;
import kd.bos.limiter.algorithm.SlidingWindowCluster;
import kd.bos.limiter.constant.Algorithm;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.scene.Scene;
import kd.bos.limiter.scene.SceneManager;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.LimiterUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import static kd.bos.limiter.TestSupport.context;
import static kd.bos.limiter.TestSupport.execute;
import static kd.bos.limiter.TestSupport.runScript;
import static kd.bos.limiter.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 请求限流：SceneManager.load 读出的场景，经 Limiter.checkAndRecord 限流。
 */
class LimiterTest {

    private static final String ACCOUNT_DB = "jdbc:h2:mem:acc1;DB_CLOSE_DELAY=-1";
    private static final String OTHER_ACCOUNT_DB = "jdbc:h2:mem:acc2;DB_CLOSE_DELAY=-1";

    /**
     * The scene arguments after the range are the async flag, maximum count, window time and
     * window time unit code. Unit "0" loads as seconds, and "9" is given to BAD_UNIT, which load
     * skips.
     */
    @BeforeAll
    static void loadScenes() throws Exception {
        TestSupport.flushRedis();
        System.setProperty("dc.accounts", "acc1:t1,acc2:t2");
        System.setProperty("db.url.acc1", ACCOUNT_DB);
        System.setProperty("db.url.acc2", OTHER_ACCOUNT_DB);
        // FW_INCLUDED lists this test's package, so calls from here are limited. FW_NOT_INCLUDED
        // lists only com.example and FW_EXCLUDED excludes LimiterTest, so calls from here pass
        // both.
        execute(ACCOUNT_DB, runScript("limit_scene.sql"),
                scene(1, "CNT", Algorithm.COUNTER, Range.THREAD, 0, 2, 0, "0"),
                scene(2, "FW_NODE", Algorithm.FIXED_WINDOW, Range.NODE, 0, 2, 1, "0"),
                scene(3, "FW_THREAD", Algorithm.FIXED_WINDOW, Range.THREAD, 0, 2, 1, "0"),
                scene(4, "FW_INCLUDED", Algorithm.FIXED_WINDOW, Range.NODE, 0, 1, 60, "0"),
                scene(5, "FW_NOT_INCLUDED", Algorithm.FIXED_WINDOW, Range.NODE, 0, 1, 60, "0"),
                scene(6, "FW_EXCLUDED", Algorithm.FIXED_WINDOW, Range.NODE, 0, 1, 60, "0"),
                scene(7, "FW_CLUSTER", Algorithm.FIXED_WINDOW, Range.CLUSTER, 0, 2, 60, "0"),
                scene(8, "FW_CLUSTER_ASYNC", Algorithm.FIXED_WINDOW, Range.CLUSTER, 1, 2, 1, "1"),
                scene(9, "SW_NODE", Algorithm.SLIDING_WINDOW, Range.NODE, 0, 2, 1, "0"),
                scene(10, "SW_THREAD", Algorithm.SLIDING_WINDOW, Range.THREAD, 0, 2, 1, "0"),
                scene(11, "SW_CLUSTER", Algorithm.SLIDING_WINDOW, Range.CLUSTER, 0, 2, 60, "0"),
                scene(12, "SW_CLUSTER_ASYNC", Algorithm.SLIDING_WINDOW, Range.CLUSTER, 1, 3, 60, "0"),
                scene(13, "DISABLED", Algorithm.FIXED_WINDOW, Range.NODE, 0, 1, 60, "0"),
                scene(14, "BAD_UNIT", Algorithm.FIXED_WINDOW, Range.NODE, 0, 1, 60, "9"),
                scene(15, "GUARDED", Algorithm.FIXED_WINDOW, Range.NODE, 0, 1, 60, "0"),
                "UPDATE t_cbs_limit_scene SET finclude_package = 'com.example, kd.bos.limiter' WHERE fcode = 'FW_INCLUDED'",
                "UPDATE t_cbs_limit_scene SET finclude_package = 'com.example' WHERE fcode = 'FW_NOT_INCLUDED'",
                "UPDATE t_cbs_limit_scene SET fexclude_package = 'LimiterTest' WHERE fcode = 'FW_EXCLUDED'",
                "UPDATE t_cbs_limit_scene SET flimit_enable = '0' WHERE fcode = 'DISABLED'");
        // ACC2_ONLY exists only in acc2's database, which lets the load test tell the accounts'
        // scenes apart.
        execute(OTHER_ACCOUNT_DB, runScript("limit_scene.sql"),
                scene(1, "ACC2_ONLY", Algorithm.FIXED_WINDOW, Range.NODE, 0, 1, 60, "0"));
        SceneManager.load();
    }

    @BeforeEach
    void newRequest() {
        context("acc1", "t1", 1L);
    }

    private static String scene(long id, String code, Algorithm algorithm, Range range, int async,
                                long maxCount, long windowTime, String windowTimeUnit) {
        // Algorithm and range codes are written as quoted strings, while counts and window time
        // are numbers. Example: scene(2, "FW_NODE", FIXED_WINDOW, NODE, 0, 2, 1, "0") is a node
        // fixed window of 2 calls per 1 s.
        return String.format("INSERT INTO t_cbs_limit_scene (fid, fcode, fname, falgorithm, frange, fis_async, "
                        + "fmax_count, fwindow_time, fwindow_time_unit) VALUES (%d, '%s', '%s', '%d', '%d', '%d', %d, %d, '%s')",
                id, code, code, algorithm.getCode(), range.getCode(), async, maxCount, windowTime, windowTimeUnit);
    }

    /**
     * Any refusal throws out of the loop and fails the test, so this asserts that all of the calls
     * pass.
     */
    private static void check(String sceneCode, int times) {
        for (int i = 0; i < times; i++) {
            Limiter.checkAndRecord(sceneCode);
        }
    }

    private static void assertRefused(String sceneCode) {
        KDException e = assertThrows(KDException.class, () -> Limiter.checkAndRecord(sceneCode));
        assertSame(BosErrorCode.limitOverMaxCount, e.getErrorCode());
    }

    /**
     * Any KDException counts as a refusal; its error code is not checked.
     */
    private static boolean isRefused(String sceneCode) {
        try {
            Limiter.checkAndRecord(sceneCode);
            return false;
        } catch (KDException e) {
            return true;
        }
    }

    @Test
    void loadKeepsEachAccountsScenesAndSkipsBadRows() {
        Scene scene = SceneManager.getScene("FW_NODE");
        assertEquals(Algorithm.FIXED_WINDOW, scene.getAlgorithm());
        assertEquals(Range.NODE, scene.getRange());
        assertEquals(2, scene.getMaxCount());
        assertEquals(TimeUnit.SECONDS, scene.getWindowTimeUnit());
        assertTrue(scene.isLimitEnable());
        // 不支持的时间单位：该行跳过，其余照常加载
        assertNull(SceneManager.getScene("BAD_UNIT"));
        // Scenes are looked up under the current account, so acc2's scene is absent for acc1 and
        // acc1's scenes are absent for acc2.
        assertNull(SceneManager.getScene("ACC2_ONLY"));

        context("acc2", "t2", 1L);
        assertNotNull(SceneManager.getScene("ACC2_ONLY"));
        assertNull(SceneManager.getScene("FW_NODE"));
    }

    @Test
    void counterLimitsWebRpcCallsOfOneThread() {
        // The metric is process-wide, so it is compared before and after.
        double before = CollectorRegistry.defaultRegistry.getSampleValue("rate_limiter_total");
        // Five calls pass on a scene with a maximum of 2 because the thread is not yet marked as a
        // web RPC call.
        check("CNT", 5);

        ThreadTruck.put("limiter.is_web_rpc", true);
        check("CNT", 2);
        assertRefused("CNT");
        assertEquals(before + 1, CollectorRegistry.defaultRegistry.getSampleValue("rate_limiter_total"));

        // A new context starts a new thread life cycle, which also drops the web RPC flag, so the
        // flag is set again. The count starts from zero and one call passes.
        context("acc1", "t1", 1L);
        ThreadTruck.put("limiter.is_web_rpc", true);
        check("CNT", 1);
    }

    @Test
    void fixedWindowOnNodeResetsAfterWindowTime() throws InterruptedException {
        check("FW_NODE", 2);
        assertRefused("FW_NODE");
        // 1100 ms passes the 1 s window, so a fresh window again lets exactly 2 through.
        Thread.sleep(1100);
        check("FW_NODE", 2);
        assertRefused("FW_NODE");
    }

    @Test
    void fixedWindowOnThreadResetsAfterWindowTime() throws InterruptedException {
        check("FW_THREAD", 2);
        assertRefused("FW_THREAD");
        // Same as the node case, with the count held per thread.
        Thread.sleep(1100);
        check("FW_THREAD", 2);
        assertRefused("FW_THREAD");
    }

    @Test
    void packageFiltersChooseTheCallersThatAreLimited() {
        // FW_INCLUDED has a maximum of 1, so its second call is refused. The other two scenes let
        // all three calls through.
        check("FW_INCLUDED", 1);
        assertRefused("FW_INCLUDED");
        check("FW_NOT_INCLUDED", 3);
        check("FW_EXCLUDED", 3);
    }

    @Test
    void fixedWindowOnClusterLetsMaxCountThrough() {
        check("FW_CLUSTER", 2);
        assertRefused("FW_CLUSTER");
    }

    @Test
    void fixedWindowOnClusterAsyncRefusesOnceTheFlushedCountReachesMaxCount() throws InterruptedException {
        check("FW_CLUSTER_ASYNC", 2);
        // Cluster instances are keyed by the account and scene code joined with an underscore.
        FixedWindowCluster cluster = Limiter.FIXED_WINDOW_CLUSTER_MAP.get("acc1_FW_CLUSTER_ASYNC");
        try (Jedis jedis = TestSupport.redis()) {
            // With async on, the two calls are first counted locally. The refusal waits for the
            // flushed value 2 to appear in redis, which may take up to 15 s.
            waitUntil(() -> "2".equals(jedis.get(cluster.getAsyncKey())), 15000);
        }
        assertRefused("FW_CLUSTER_ASYNC");
    }

    @Test
    void slidingWindowOnNodeLetsRequestsAgainOnceTheyLeaveTheWindow() throws InterruptedException {
        check("SW_NODE", 2);
        assertRefused("SW_NODE");
        Thread.sleep(1100);
        check("SW_NODE", 2);
        assertRefused("SW_NODE");
    }

    @Test
    void slidingWindowOnThreadLimitsOneThread() throws InterruptedException {
        check("SW_THREAD", 2);
        assertRefused("SW_THREAD");
        // A new thread life cycle empties this thread's window, so two calls pass at once.
        context("acc1", "t1", 1L);
        check("SW_THREAD", 2);
    }

    @Test
    void slidingWindowOnClusterLetsMaxCountThroughATightLoop() {
        // 同一毫秒内的请求也各自计数
        assertEquals(2, IntStream.range(0, 20).filter(i -> !isRefused("SW_CLUSTER")).count());
    }

    @Test
    void slidingWindowOnClusterAsyncKeepsEarlierBatchesInTheWindow() throws InterruptedException {
        check("SW_CLUSTER_ASYNC", 2);
        SlidingWindowCluster cluster = Limiter.SLIDING_WINDOW_CLUSTER_MAP.get("acc1_SW_CLUSTER_ASYNC");
        try (Jedis jedis = TestSupport.redis()) {
            // The sorted set holds one member per call. After the first batch of 2 is flushed, one
            // more call must raise it to 3, which shows the earlier members stay in the 60 s
            // window. With a maximum of 3, the next call is refused.
            waitUntil(() -> jedis.zcard(cluster.getAsyncKey()) == 2, 5000);
            check("SW_CLUSTER_ASYNC", 1);
            waitUntil(() -> jedis.zcard(cluster.getAsyncKey()) == 3, 5000);
        }
        assertRefused("SW_CLUSTER_ASYNC");
    }

    @Test
    void requestsPassWhenTheSceneIsOffOrTheHostIsNotReady() {
        check("DISABLED", 3);
        check("NO_SUCH_SCENE", 3);

        // Without an account, or before boot finishes, GUARDED (maximum 1) lets every call through
        // and counts none. The single call that passes after boot state is restored shows this.
        context(null, "t1", 1L);
        check("GUARDED", 3);
        context("acc1", "t1", 1L);
        System.setProperty(LimiterUtil.BOOT_FINISH_KEY, "false");
        try {
            check("GUARDED", 3);
        } finally {
            System.setProperty(LimiterUtil.BOOT_FINISH_KEY, "true");
        }
        check("GUARDED", 1);
        assertRefused("GUARDED");

        // 其他异常（这里是连不上 redis）只记日志，请求照常通过
        String key = CacheConfigKeys.getSessionlessConfigKey(Limiter.REDIS_LIMIT_REGION);
        System.setProperty(key, "redis://127.0.0.1:1/9");
        try {
            check("FW_CLUSTER", 3);
        } finally {
            System.clearProperty(key);
        }
    }
}
