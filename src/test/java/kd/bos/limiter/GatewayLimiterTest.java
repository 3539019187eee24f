/*
 * Checks the API gateway's per-tenant daily limit. A tenant's maximum comes from a property
 * prefixed by the tenant id or from the global property. Counts reach redis asynchronously, so a
 * tenant is refused only after its count has been written and read back, and the tests wait for
 * that.
 */
package kd.bos.limiter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import static kd.bos.limiter.TestSupport.context;
import static kd.bos.limiter.TestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * API 网关按租户每日限流：NaturalTimeScheduler 把各租户的计数写入 redis 并读回。
 */
class GatewayLimiterTest {

    private static final String GLOBAL_MAX = "limiter.apiGateway.maxCount";

    @BeforeAll
    static void cleanRedis() {
        TestSupport.flushRedis();
    }

    @Test
    void tenantIsRefusedOnceItsDailyCountReachesItsMaximum() throws InterruptedException {
        // gw1 gets its own maximum of 2, and the global maximum of 2 is cleared in finally.
        System.setProperty("gw1_" + GLOBAL_MAX, "2");
        System.setProperty(GLOBAL_MAX, "2");
        try {
            context("acc1", "gw2", 1L);
            assertTrue(GatewayLimiter.isAllowed());
            context("acc1", "gw1", 1L);
            // Three calls pass although the maximum is 2, because refusal depends on the count
            // read back from redis. waitUntil allows up to 15 s for it.
            for (int i = 0; i < 3; i++) {
                assertTrue(GatewayLimiter.isAllowed());
            }
            waitUntil(() -> !GatewayLimiter.isAllowed(), 15000);

            // 另一个租户单独计数：它的一次请求已写入 redis，仍未超过最大值
            context("acc1", "gw2", 1L);
            try (Jedis jedis = TestSupport.redis()) {
                String key = GatewayLimiter.NATURAL_TIME_CLUSTER_MAP.get("gw2").getRedisKey();
                waitUntil(() -> "1".equals(jedis.get(key)), 6000);
            }
            assertTrue(GatewayLimiter.isAllowed());
        } finally {
            System.clearProperty(GLOBAL_MAX);
        }
    }

    @Test
    void requestsWithoutTenantOrMaximumAreAllowed() {
        // A request without a tenant is allowed. gw3 has no tenant property and the global one is
        // not set here, so three calls pass even though the other test's maximum was 2.
        context("acc1", null, 1L);
        assertTrue(GatewayLimiter.isAllowed());
        context("acc1", "gw3", 1L);
        for (int i = 0; i < 3; i++) {
            assertTrue(GatewayLimiter.isAllowed());
        }
    }
}
