package kd.bos.limiter;

import java.util.function.BooleanSupplier;

import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static kd.bos.limiter.TestSupport.context;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 消息去重：ConcurrentSceneManager 中 limitType 为 1 的场景。
 */
class DuplicateLimiterTest {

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
        assertFalse(DuplicateLimiter.acquire("DUP", "orders", "m1"));
        assertTrue(DuplicateLimiter.acquire("DUP", "orders", "m2"));
        Thread.sleep(1100);
        assertTrue(DuplicateLimiter.acquire("DUP", "orders", "m1", 5));
    }

    private static void assertAlwaysTrue(BooleanSupplier acquire) {
        assertTrue(acquire.getAsBoolean());
        assertTrue(acquire.getAsBoolean());
    }

    @Test
    void invalidInputOrSceneLetsEveryMessageThrough() {
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP", "bad-code", "m1"));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP", "orders", ""));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP", "orders", "m".repeat(1001)));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP", "orders", "m3", 0));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("NO_SUCH_SCENE", "orders", "m1"));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP_OFF", "orders", "m1"));
        assertAlwaysTrue(() -> DuplicateLimiter.acquire("DUP_TYPE0", "orders", "m1"));
    }
}
