package kd.bos.limiter;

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
        TmpTableInitConfig dbInstance = new TmpTableInitConfig();
        dbInstance.setTmpTableLimitType(TmpTableLimitType.DB_INSTANCE);
        dbInstance.setConcurrency(2);
        dbInstance.setLockTimeout(10);
        TmpTableInitConfig opKey = new TmpTableInitConfig();
        opKey.setTmpTableLimitType(TmpTableLimitType.OP_KEY);
        TmpTableLimiter.init(Set.of(dbInstance, opKey));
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
        assertEquals(TmpTableLimiter.MIN_LOCK_TIME, scene.getLockTimeout());
        assertTrue(ConcurrentSceneManager.getScenes(SceneType.TEMPTABLE).contains(scene));
        // 并发量小于 1 的配置不注册
        assertNull(ConcurrentSceneManager.getScene("TMP_TABLE_OP_KEY"));
    }

    @Test
    void acquireHoldsAPermitOfTheDatabaseInstanceUntilClosed() throws Exception {
        String instance = TmpTableLimiter.getDBInstanceByRouteKey(DBRoute.base.getRouteKey());
        assertEquals("127.0.0.1:5432", instance);
        Map<TmpTableLimitType, String> limits = Map.of(TmpTableLimitType.DB_INSTANCE, instance,
                TmpTableLimitType.OP_KEY, "op1");

        TmpTableLimiter first = TmpTableLimiter.acquire(TmpTableAction.CREATE, limits);
        assertEquals(1, first.limiters.size());
        LockInfo info = TmpTableLimiter.getLockInfo(TmpTableAction.CREATE, DBRoute.base);
        assertEquals(2, info.getMaxConcurrency());
        assertEquals(1, info.getNowConcurrency());
        assertEquals(50, info.getUsageRate());

        TmpTableLimiter second = TmpTableLimiter.acquire(TmpTableAction.CREATE, limits);
        assertThrows(AcquireFailedException.class, () -> TmpTableLimiter.acquire(TmpTableAction.CREATE, limits));
        assertEquals(0, TmpTableLimiter.getLockInfo(TmpTableAction.INSERT, TmpTableLimitType.DB_INSTANCE, DBRoute.base)
                .getNowConcurrency());

        first.close();
        second.close();
        assertEquals(0, TmpTableLimiter.getLockInfo(TmpTableAction.CREATE, DBRoute.base).getUsageRate());
    }

    @Test
    void aClusterDatabaseIsNamedByItsUrl() {
        System.setProperty("db.report.clusterUrl", "jdbc:cluster://db-cluster");
        assertEquals("jdbc:cluster://db-cluster", TmpTableLimiter.getDBInstanceByRouteKey("report"));
    }
}
