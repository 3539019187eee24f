/*
 * Tests the temporary table limiter, which takes one cluster permit per limit type for a database
 * instance. Setup sets the base database address and calls TmpTableLimiter.init with a DB_INSTANCE
 * config of concurrency 2 and an OP_KEY config of 15, each registered in ConcurrentSceneManager as
 * TMP_TABLE_ plus the type name. Permits are taken per action with a map from type to instance.
 * LockInfo reports the maximum, the current count and the usage rate for an action, type and
 * route.
 */
package kd.bos.limiter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DBRoute;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.constant.SceneType;
import kd.bos.limiter.constant.TmpTableAction;
import kd.bos.limiter.constant.TmpTableLimitType;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.LockInfo;
import kd.bos.limiter.impl.TmpTableInitConfig;
import kd.bos.limiter.impl.TmpTableLimiter;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static kd.bos.limiter.TestSupport.context;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 临时表限流：TmpTableLimiter.init 注册的场景，按数据库实例持有集群许可。
 */
class TmpTableLimiterTest {

    @BeforeAll
    static void initScenes() {
        TestSupport.flushRedis();
        System.setProperty("db.base.ip", "127.0.0.1");
        System.setProperty("db.base.port", "5432");
        TmpTableLimiter.init(Set.of(config(TmpTableLimitType.DB_INSTANCE, 2), config(TmpTableLimitType.OP_KEY, 15)));
    }

    private static TmpTableInitConfig config(TmpTableLimitType type, int concurrency) {
        TmpTableInitConfig config = new TmpTableInitConfig();
        config.setTmpTableLimitType(type);
        config.setConcurrency(concurrency);
        // Every config uses a lock timeout of 10.
        config.setLockTimeout(10);
        return config;
    }

    @BeforeEach
    void newRequest() {
        context("acc1", "t1", 1L);
    }

    @Test
    void initRegistersTheTmpTableScenes() {
        ConcurrentScene scene = ConcurrentSceneManager.getScene("TMP_TABLE_DB_INSTANCE");
        assertEquals(Range.CLUSTER.getCode(), scene.getRange());
        assertEquals(2, scene.getConcurrency());
        // The configured 10 is not kept; the scene reports TmpTableLimiter.MIN_LOCK_TIME instead.
        assertEquals(TmpTableLimiter.MIN_LOCK_TIME, scene.getLockTimeout());
        assertTrue(ConcurrentSceneManager.getScenes(SceneType.TEMPTABLE).contains(scene));
        // 并发量小于 1 的配置不注册
        ConcurrentScene opKey = ConcurrentSceneManager.scenes.remove("TMP_TABLE_OP_KEY");
        // The OP_KEY scene is removed first, so a null afterwards shows that init with concurrency
        // 0 registered nothing. It is put back for the other tests.
        TmpTableLimiter.init(Set.of(config(TmpTableLimitType.OP_KEY, 0)));
        assertNull(ConcurrentSceneManager.getScene("TMP_TABLE_OP_KEY"));
        ConcurrentSceneManager.scenes.put("TMP_TABLE_OP_KEY", opKey);
    }

    @Test
    void acquireHoldsAPermitOfTheDatabaseInstanceUntilClosed() throws Exception {
        String instance = TmpTableLimiter.getDBInstanceByRouteKey(DBRoute.base.getRouteKey());
        assertEquals("127.0.0.1:5432", instance);
        // 先取 OP_KEY，再取 DB_INSTANCE
        Map<TmpTableLimitType, String> limits = new LinkedHashMap<>();
        limits.put(TmpTableLimitType.OP_KEY, instance);
        limits.put(TmpTableLimitType.DB_INSTANCE, instance);

        TmpTableLimiter first = TmpTableLimiter.acquire(TmpTableAction.CREATE, limits);
        // OP_KEY and DB_INSTANCE each add one limiter.
        assertEquals(2, first.limiters.size());
        // Without a type, the maximum of 2 matches DB_INSTANCE: one permit held, so usage is 1/2,
        // reported as 50.
        LockInfo info = TmpTableLimiter.getLockInfo(TmpTableAction.CREATE, DBRoute.base);
        assertEquals(2, info.getMaxConcurrency());
        assertEquals(1, info.getNowConcurrency());
        assertEquals(50, info.getUsageRate());

        TmpTableLimiter second = TmpTableLimiter.acquire(TmpTableAction.CREATE, limits);
        // DB_INSTANCE 已满被拒：本次已获取的 OP_KEY 许可随之释放
        assertThrows(AcquireFailedException.class, () -> TmpTableLimiter.acquire(TmpTableAction.CREATE, limits));
        // OP_KEY counts only first and second. The INSERT action reports 0 because counts are kept
        // per action.
        assertEquals(2, opKeyInfo().getNowConcurrency());
        assertEquals(0, TmpTableLimiter.getLockInfo(TmpTableAction.INSERT, TmpTableLimitType.DB_INSTANCE, DBRoute.base)
                .getNowConcurrency());

        // 使用率按两位小数四舍五入：8/15 为 53
        List<TmpTableLimiter> held = new ArrayList<>(List.of(first, second));
        // Six OP_KEY-only permits on top of first and second make 8 held out of 15.
        for (int i = 0; i < 6; i++) {
            held.add(TmpTableLimiter.acquire(TmpTableAction.CREATE, Map.of(TmpTableLimitType.OP_KEY, instance)));
        }
        assertEquals(53, opKeyInfo().getUsageRate());

        // Closing every permit brings DB_INSTANCE usage back to 0.
        for (TmpTableLimiter limiter : held) {
            limiter.close();
        }
        assertEquals(0, TmpTableLimiter.getLockInfo(TmpTableAction.CREATE, DBRoute.base).getUsageRate());
    }

    private static LockInfo opKeyInfo() {
        return TmpTableLimiter.getLockInfo(TmpTableAction.CREATE, TmpTableLimitType.OP_KEY, DBRoute.base);
    }

    @Test
    void aClusterDatabaseIsNamedByItsUrl() {
        // For a route with a clusterUrl property, the instance is the URL itself rather than
        // ip:port.
        System.setProperty("db.report.clusterUrl", "jdbc:cluster://db-cluster");
        assertEquals("jdbc:cluster://db-cluster", TmpTableLimiter.getDBInstanceByRouteKey("report"));
    }
}
