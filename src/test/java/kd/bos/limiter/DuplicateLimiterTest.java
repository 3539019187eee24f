/*
 * Tests the message duplicate limiter, which returns true to let a message through and false to
 * refuse a repeat. Scenes are put straight into ConcurrentSceneManager.scenes rather than loaded
 * from a database. The duplicate pool is shrunk to one thread and one queued task, so two blocked
 * calls are enough to fill it.
 */
package kd.bos.limiter;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.args.ClientPauseMode;

import static kd.bos.limiter.TestSupport.context;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeout;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 消息去重：ConcurrentSceneManager 中 limitType 为 1 的场景。
 */
class DuplicateLimiterTest {

    static {
        // 去重线程池：一个线程，队列容量 1
        System.setProperty("rateLimiter.duplicate.corePoolSize", "1");
        // Set in the static initializer so these values are in place before any test in this class
        // reaches DuplicateLimiter.
        System.setProperty("rateLimiter.duplicate.maxPoolSize", "1");
        System.setProperty("rateLimiter.duplicate.queue.capacity", "1");
    }

    /**
     * All three scenes have a 1 s duplicate window. DUP is the only one that filters: DUP_OFF is
     * disabled and DUP_TYPE0 has limit type 0.
     */
    @BeforeAll
    static void registerScenes() {
        TestSupport.flushRedis();
        context("acc1", "t1", 1L);
        register("DUP", 1, true);
        register("DUP_OFF", 1, false);
        register("DUP_TYPE0", 0, true);
    }

    private static void register(String code, int limitType, boolean enable) {
        ConcurrentScene scene = new ConcurrentScene();
        scene.setSceneCode(code);
        scene.setLimitType(limitType);
        scene.setLimitEnable(enable);
        scene.setDuplicateWindowTime(1);
        ConcurrentSceneManager.scenes.put(code, scene);
    }

    @Test
    void aMessageIsRefusedAgainOnlyInsideTheWindow() throws InterruptedException {
        assertTrue(DuplicateLimiter.acquire("DUP", "orders", "m1"));
        // The same scene, key and message inside the window is refused, while m2 is counted
        // separately.
        assertFalse(DuplicateLimiter.acquire("DUP", "orders", "m1"));
        assertTrue(DuplicateLimiter.acquire("DUP", "orders", "m2"));
        // 1100 ms passes the 1 s window, so m1 is let through again, this time by the
        // four-argument overload with 5.
        Thread.sleep(1100);
        assertTrue(DuplicateLimiter.acquire("DUP", "orders", "m1", 5));
    }

    /**
     * A second true shows that the first call recorded nothing, since a recorded message would be
     * refused inside the window.
     */
    private static void assertAlwaysTrue(BooleanSupplier acquire) {
        assertTrue(acquire.getAsBoolean());
        assertTrue(acquire.getAsBoolean());
    }

    @Test
    void invalidInputOrSceneLetsEveryMessageThrough() {
        // The invalid inputs are the key "bad-code", an empty or 1001-character message id, and a
        // last argument of 0.
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP", "bad-code", "m1"));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP", "orders", ""));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP", "orders", "m".repeat(1001)));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP", "orders", "m3", 0));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("NO_SUCH_SCENE", "orders", "m1"));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP_OFF", "orders", "m1"));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP_TYPE0", "orders", "m1"));
    }

    @Test
    void aMessageArrivingWhenThePoolIsFullIsLetThroughAtOnce() throws Exception {
        CompletableFuture<?>[] running = new CompletableFuture<?>[2];
        try (Jedis jedis = TestSupport.redis()) {
            // redis 暂停写命令：一个任务在执行，一个任务在队列中
            jedis.clientPause(1500, ClientPauseMode.WRITE);
            // With writes paused for 1500 ms, the first call keeps the single thread busy. 200 ms
            // later the second call fills the queue of one.
            running[0] = CompletableFuture.runAsync(() -> DuplicateLimiter.acquire("DUP", "orders", "busy1"));
            Thread.sleep(200);
            running[1] = CompletableFuture.runAsync(() -> DuplicateLimiter.acquire("DUP", "orders", "busy2"));
            Thread.sleep(200);
            // With the thread and the queue both taken, this call must return true within 500 ms
            // instead of waiting on redis.
            assertTrue(assertTimeout(Duration.ofMillis(500), () -> DuplicateLimiter.acquire("DUP", "orders", "m4", 2)));
            jedis.clientUnpause();
        }
        // Waits for both blocked calls to finish once the pause is lifted, so they do not run into
        // the next test.
        CompletableFuture.allOf(running).get();
    }
}
