/*
 * Exercises the concurrency limiter against scenes stored in an in-memory H2 database, with
 * permits kept in redis. Setup runs once: it flushes redis, points metadata.db.url at the
 * database, creates the scene table with the shipped script, inserts and adjusts ten scenes, and
 * only then calls ConcurrentSceneManager.init. Before each test a fresh request context for
 * account acc1, tenant t1 and user 1 is created, and tests reach other cases by switching tenant
 * or user through context. Redis and the Prometheus default registry are shared by all tests, so
 * metric checks compare before and after values, and most scenes are used by a single test.
 */
package kd.bos.limiter;

import java.util.List;

import io.prometheus.client.CollectorRegistry;
import kd.bos.context.RequestContext;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.constant.SceneType;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.limiter.impl.NodeConcurrencyLimiter;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.limiter.scheduler.HeartbeatRedisScheduler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import static kd.bos.limiter.TestSupport.context;
import static kd.bos.limiter.TestSupport.execute;
import static kd.bos.limiter.TestSupport.runScript;
import static kd.bos.limiter.TestSupport.stderrOf;
import static kd.bos.limiter.TestSupport.waitUntil;
import static kd.bos.limiter.impl.ConcurrencyLimiter.acquire;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 并发限流：ConcurrentSceneManager.init 读出的场景，经 ConcurrencyLimiter 获取和释放许可。
 */
class ConcurrencyLimiterTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after execute closes its
     * connection, so the inserted rows are still there for later connections on the same URL.
     */
    private static final String METADATA_DB = "jdbc:h2:mem:meta;DB_CLOSE_DELAY=-1";

    /**
     * The last two scene arguments are concurrency and lock timeout. C_TIMEOUT and C_HEART get
     * short timeouts of 1 and 2, and their tests sleep past them.
     */
    @BeforeAll
    static void initScenes() throws Exception {
        TestSupport.flushRedis();
        System.setProperty("metadata.db.url", METADATA_DB);
        // The create script must come first in this call because every later statement assumes
        // T_MONITOR_RATELIMITER_SCENE exists. Each UPDATE turns one flag on a single scene, and
        // all of them run before init.
        execute(METADATA_DB, runScript("concurrent_scene.sql"),
                scene(1, "C_CLUSTER", Range.CLUSTER, 2, 60),
                scene(2, "C_NODE", Range.NODE, 2, 60),
                scene(3, "C_TENANT", Range.CLUSTER, 1, 60),
                scene(4, "C_TIMEOUT", Range.CLUSTER, 1, 1),
                scene(5, "C_SINGLE", Range.CLUSTER, 1, 60),
                scene(6, "C_HEART", Range.CLUSTER, 1, 2),
                scene(7, "C_SLOW", Range.CLUSTER, 5, 60),
                scene(8, "C_NODE_UPDATE", Range.NODE, 1, 60),
                scene(9, "C_DISABLED", Range.CLUSTER, 1, 60),
                scene(10, "C_TYPE1", Range.CLUSTER, 1, 60),
                "UPDATE T_MONITOR_RATELIMITER_SCENE SET ftenant_isolation = '1' WHERE fscene_code = 'C_TENANT'",
                "UPDATE T_MONITOR_RATELIMITER_SCENE SET ftimeout_kill_sql = '1' WHERE fscene_code = 'C_TIMEOUT'",
                "UPDATE T_MONITOR_RATELIMITER_SCENE SET fsingle_user_limit_1 = '0' WHERE fscene_code = 'C_SINGLE'",
                "UPDATE T_MONITOR_RATELIMITER_SCENE SET fslow_time = 1 WHERE fscene_code = 'C_SLOW'",
                "UPDATE T_MONITOR_RATELIMITER_SCENE SET flimit_enable = '0' WHERE fscene_code = 'C_DISABLED'",
                "UPDATE T_MONITOR_RATELIMITER_SCENE SET flimit_type = 1, fscene_type = 3 WHERE fscene_code = 'C_TYPE1'");
        ConcurrentSceneManager.init();
    }

    @BeforeEach
    void newRequest() {
        // A new thread life cycle and context per test keeps a user or tenant switched inside one
        // test from carrying into the next.
        context("acc1", "t1", 1L);
    }

    /**
     * Each scene uses its code as its name and stores the range through Range.getCode().
     * fsingle_user_limit_1 is always '1' here, so C_SINGLE is the only scene changed to '0'.
     * Example: scene(2, "C_NODE", Range.NODE, 2, 60) inserts fid 2 with concurrency 2 and lock
     * timeout 60.
     */
    private static String scene(long id, String code, Range range, long concurrency, long lockTimeout) {
        return String.format("INSERT INTO T_MONITOR_RATELIMITER_SCENE (fid, fscene_name, fscene_code, frange, fconcurrency, "
                + "flock_timeout, fsingle_user_limit_1) VALUES (%d, '%s', '%s', %d, %d, %d, '1')",
                id, code, code, range.getCode(), concurrency, lockTimeout);
    }

    /**
     * The sample for a limit_range label is absent until the first refusal in that range, so null
     * becomes 0 and a first refusal reads as 1.
     */
    private static double limited(Range range) {
        Double value = CollectorRegistry.defaultRegistry.getSampleValue("concurrency_rate_limiter_total",
                new String[]{"limit_range"}, new String[]{range.name()});
        return value == null ? 0D : value;
    }

    @Test
    void initReadsTheScenes() {
        ConcurrentScene scene = ConcurrentSceneManager.getScene("C_CLUSTER");
        assertEquals(Range.CLUSTER.getCode(), scene.getRange());
        assertEquals(2, scene.getConcurrency());
        assertEquals(60, scene.getLockTimeout());
        assertTrue(scene.isLimitEnable());
        assertFalse(scene.isTenantIsolation());
        assertTrue(ConcurrentSceneManager.getScene("C_TENANT").isTenantIsolation());
        assertTrue(ConcurrentSceneManager.getScene("C_TIMEOUT").isTimeoutKillSQL());
        // C_TYPE1 is the only row given a scene type, so the MESSAGE_CENTER list holds exactly
        // that scene.
        List<ConcurrentScene> messageScenes = ConcurrentSceneManager.getScenes(SceneType.MESSAGE_CENTER);
        assertEquals(1, messageScenes.size());
        assertEquals("C_TYPE1", messageScenes.get(0).getSceneCode());
    }

    /**
     * Shared by the cluster and node scenes, both with concurrency 2. Trace: first and second fill
     * both slots, so the third call is refused and adds one to the metric. Closing first frees a
     * slot that third takes, and releasing second by id frees the slot that fourth takes. A
     * further call is refused because third and fourth hold both, and releasing them leaves the
     * scene empty.
     */
    private static void assertPermitsLimitedAndFreed(String sceneCode, Range range) throws Exception {
        double before = limited(range);
        ConcurrencyLimiter first = acquire(sceneCode, "biz");
        ConcurrencyLimiter second = acquire(sceneCode, "biz");
        assertThrows(AcquireFailedException.class, () -> acquire(sceneCode, "biz"));
        assertEquals(before + 1, limited(range));

        // Try-with-resources releases through close. A held permit never reports the no-limit id
        // "-1".
        try (ConcurrencyLimiter closed = first) {
            assertNotEquals("-1", closed.getConcurrentID());
        }
        ConcurrencyLimiter third = acquire(sceneCode, "biz");
        // Static release by id is the path for callers that kept only the id.
        ConcurrencyLimiter.release(second.getConcurrentID());
        ConcurrencyLimiter fourth = acquire(sceneCode, "biz");
        assertThrows(AcquireFailedException.class, () -> acquire(sceneCode, "biz"));
        third.release();
        fourth.release();
    }

    @Test
    void clusterPermitsAreLimitedAndFreed() throws Exception {
        assertPermitsLimitedAndFreed("C_CLUSTER", Range.CLUSTER);
    }

    @Test
    void nodePermitsAreLimitedAndFreed() throws Exception {
        assertPermitsLimitedAndFreed("C_NODE", Range.NODE);
    }

    @Test
    void tenantIsolatedPermitsAreCountedPerTenantAndFreedById() {
        ConcurrencyLimiter held = acquire("C_TENANT", "biz");
        // Only the id's leading character is checked. The id is later handed to the static
        // release, which has to find this tenant's permit from the id alone.
        assertTrue(held.getConcurrentID().startsWith("4"));
        assertThrows(AcquireFailedException.class, () -> acquire("C_TENANT", "biz"));
        // With tenant isolation the single slot is counted per tenant, so t2 gets a permit while
        // t1's slot is full.
        context("acc2", "t2", 1L);
        acquire("C_TENANT", "biz").release();

        // Back under t1, release by id must free t1's slot, or the following acquire is refused.
        context("acc1", "t1", 1L);
        ConcurrencyLimiter.release(held.getConcurrentID());
        acquire("C_TENANT", "biz").release();
    }

    /**
     * Each case returns the no-limit permit "-1" instead of taking a slot or throwing: an empty
     * scene code, a null or 1001-character business key, an unknown scene, a disabled scene, a
     * scene with limit type 1, and a request without a tenant. Releasing "-1" must not throw.
     */
    @Test
    void scenesThatDoNotLimitGiveTheNoLimitPermit() {
        assertEquals("-1", acquire("", "biz").getConcurrentID());
        assertEquals("-1", acquire("C_CLUSTER", null).getConcurrentID());
        assertEquals("-1", acquire("C_CLUSTER", "b".repeat(1001)).getConcurrentID());
        assertEquals("-1", acquire("NO_SUCH_SCENE", "biz").getConcurrentID());
        assertEquals("-1", acquire("C_DISABLED", "biz").getConcurrentID());
        assertEquals("-1", acquire("C_TYPE1", "biz").getConcurrentID());
        context("acc1", null, 1L);
        assertEquals("-1", acquire("C_CLUSTER", "biz").getConcurrentID());
        ConcurrencyLimiter.release("-1");
    }

    @Test
    void timedOutPermitIsDroppedAndItsQueryCancelled() throws InterruptedException {
        // The kill message is expected to name the trace id of the permit holder.
        RequestContext.get().setTraceId("trace-timeout");
        // This permit is never released. With concurrency 1 and a lock timeout of 1 it blocks the
        // scene until it times out.
        acquire("C_TIMEOUT", "biz");
        assertThrows(AcquireFailedException.class, () -> acquire("C_TIMEOUT", "biz"));
        // 1100 ms passes the 1 s timeout, so the next acquire succeeds and, because
        // ftimeout_kill_sql is set, logs a kill query naming trace-timeout. If that acquire threw,
        // stderrOf would pass the exception on and fail the test.
        Thread.sleep(1100);
        String log = stderrOf(() -> acquire("C_TIMEOUT", "biz"));
        assertTrue(log.contains("kill query") && log.contains("trace-timeout"), log);
    }

    @Test
    void singleUserLimitDropsTheUsersEarlierPermit() {
        acquire("C_SINGLE", "biz");
        // The same user acquires a second time on a scene of concurrency 1 without being refused,
        // because with fsingle_user_limit_1 at '0' the user's earlier permit is dropped.
        acquire("C_SINGLE", "biz");
        context("acc1", "t1", 2L);
        // User 2 is refused, which shows that one permit, the user's second, still holds the only
        // slot.
        assertThrows(AcquireFailedException.class, () -> acquire("C_SINGLE", "biz"));
    }

    @Test
    void heartbeatRenewsAHeldPermitUntilReleased() throws Exception {
        // The third argument turns on heartbeat renewal. storeKey and uniqueID locate the permit's
        // field in a redis hash.
        ConcurrencyLimiter held = acquire("C_HEART", "biz", true);
        String key = held.limiter.storeKey;
        String field = held.limiter.uniqueID;
        try (Jedis jedis = TestSupport.redis()) {
            String value = jedis.hget(key, field);
            // Three seconds exceeds the 2 s lock timeout. With the 1 s heartbeat delay set in
            // TestSupport, the field value has been rewritten by then.
            Thread.sleep(3000);
            assertNotEquals(value, jedis.hget(key, field));
            // 已超过 lockTimeout，但心跳续约过，许可仍被持有
            assertThrows(AcquireFailedException.class, () -> acquire("C_HEART", "biz"));

            // Closing must remove the heartbeat task, or it would go on renewing a released
            // permit. The hash is expected to be empty after a 1.5 s wait.
            held.close();
            assertFalse(HeartbeatRedisScheduler.EXECUTING_TASKS.containsKey(new HeartbeatRedisScheduler.Key(key, field)));
            Thread.sleep(1500);
            assertEquals(0, jedis.hlen(key));
        }
    }

    @Test
    void lockingUserAndSlowOperationsAreSeen() throws InterruptedException {
        // Cleared in finally so slow recording does not stay on for other tests.
        System.setProperty("rateLimiter.concurrency.cluster.slowRecord.enable", "true");
        try {
            // User 3 acquires and releases at once, well under the 1 s fslow_time, so it gets no
            // slow record.
            context("acc1", "t1", 3L);
            acquire("C_SLOW", "biz").release();

            context("acc1", "t1", 1L);
            ConcurrencyLimiter held = acquire("C_SLOW", "biz");
            assertTrue(ConcurrencyLimiter.isLockingUser("C_SLOW", "biz"));
            // Held for 1100 ms, longer than the slow time of 1, so this release counts as slow.
            // The record appears asynchronously, hence waitUntil.
            Thread.sleep(1100);
            held.release();
            assertFalse(ConcurrencyLimiter.isLockingUser("C_SLOW", "biz"));
            waitUntil(() -> ConcurrencyLimiter.hasSlowOperate("C_SLOW", "biz"), 3000);

            // Slow records are kept per user, so user 3 still has none.
            context("acc1", "t1", 3L);
            assertFalse(ConcurrencyLimiter.hasSlowOperate("C_SLOW", "biz"));
        } finally {
            System.clearProperty("rateLimiter.concurrency.cluster.slowRecord.enable");
        }
    }

    @Test
    void updateCacheGivesNodePermitsTheNewLockTimeout() throws InterruptedException {
        acquire("C_NODE_UPDATE", "biz");
        assertThrows(AcquireFailedException.class, () -> acquire("C_NODE_UPDATE", "biz"));
        // Lowers C_NODE_UPDATE's lock timeout from 60 to 1 without releasing the permit already
        // held.
        NodeConcurrencyLimiter.updateCache("C_NODE_UPDATE", 1);
        // 已持有的许可保留，按新的超时时间过期
        assertThrows(AcquireFailedException.class, () -> acquire("C_NODE_UPDATE", "biz"));
        // 1100 ms passes the new 1 s timeout. Under the old 60 s timeout the next acquire would
        // still be refused.
        Thread.sleep(1100);
        acquire("C_NODE_UPDATE", "biz");
    }

    @Test
    void concurrentIdThatDoesNotDecodeReleasesNothing() {
        ConcurrencyLimiter held = acquire("C_CLUSTER", "decode");
        // The limiter cannot decode any of these ids. Each release must neither throw nor free
        // anything, even for the ids that name the held scene or business key.
        for (String id : new String[]{"3abc", "3x:C_CLUSTER", "39:C_CLUSTER", "39:C_CLUSTER_6:decode_5:other"}) {
            assertDoesNotThrow(() -> ConcurrencyLimiter.release(id));
        }
        assertTrue(ConcurrencyLimiter.isLockingUser("C_CLUSTER", "decode"));
        held.release();
    }
}
