/*
 * Shared setup for the limiter tests: host configuration properties, redis database 9 on the local
 * host, H2 statements, request contexts and polling. The static initializer runs on first use.
 * Every test class calls flushRedis first in its setup, so these properties are set before limiter
 * code is reached.
 */
package kd.bos.limiter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.function.BooleanSupplier;

import kd.bos.cache.CacheConfigKeys;
import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.LimiterUtil;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 测试的公共设置：宿主的配置项、redis（本机第 9 号库，每个测试类开始时清空）和 H2 库。
 */
final class TestSupport {

    static final String REDIS_URL = "redis://127.0.0.1:6379/9";

    static {
        // The key built with a null region holds the default redis URL. LimiterTest overrides the
        // limiter region's own key.
        System.setProperty(CacheConfigKeys.getSessionlessConfigKey(null), REDIS_URL);
        // Marks host boot as finished. LimiterTest shows that with "false", calls pass uncounted.
        System.setProperty(LimiterUtil.BOOT_FINISH_KEY, "true");
        // A 1 s heartbeat delay and a zero send threshold let ConcurrencyLimiterTest see a permit
        // renewed within its 2 s lock timeout.
        System.setProperty("limiter.heartbeat.redisScheduler.delay", "1");
        System.setProperty("limiter.heartbeat.redisScheduler.sendTimeThreshold", "0");
    }

    private TestSupport() {
    }

    /**
     * Opens a new connection on each call; callers close it with try-with-resources.
     */
    static Jedis redis() {
        return new Jedis(URI.create(REDIS_URL));
    }

    /**
     * Clears only database 9, not the whole redis server.
     */
    static void flushRedis() {
        try (Jedis jedis = redis()) {
            jedis.flushDB();
        }
    }

    /**
     * 在 H2 内存库上依次执行 SQL
     */
    static void execute(String jdbcUrl, String... sqls) throws Exception {
        // All statements share one connection and run in order. The first failure throws and skips
        // the rest.
        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /**
     * 执行随主代码发布的建表脚本（src/main/resources/db/）的 SQL
     */
    static String runScript(String resource) {
        // Only builds an H2 RUNSCRIPT statement for a classpath resource. The script runs when the
        // statement is passed to execute.
        return "RUNSCRIPT FROM 'classpath:/db/" + resource + "'";
    }

    /**
     * 宿主的做法：线程生命周期重新开始，并建立请求上下文
     */
    static RequestContext context(String accountId, String tenantId, long userId) {
        // Starting the life cycle first resets thread-bound state, such as thread-range limits and
        // the web RPC flag, before the new context is created.
        ThreadLifeCycleManager.start();
        RequestContext context = RequestContext.create();
        context.setAccountId(accountId);
        context.setTenantId(tenantId);
        context.setCurrUserId(userId);
        return context;
    }

    /**
     * The condition is checked before the deadline, so a condition that is already true returns at
     * once. Otherwise it polls every 100 ms, so 3000 ms allows about 30 checks.
     */
    static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(100);
        }
    }

    /**
     * 执行时写到 System.err 的内容（slf4j-simple 的日志）
     */
    static String stderrOf(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush writes each log line straight to the buffer. System.err is restored in finally
        // even if the action throws, and the exception still propagates.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(original);
        }
        return out.toString();
    }
}
