/*
 * Limits temporary-table create and insert actions by turning each entry of a limit map into a
 * ConcurrencyLimiter under a scene code prefixed TMP_TABLE_. It keeps every permit it actually
 * obtains, so a single close releases them all. init registers those scenes as cluster-range
 * scenes from configuration, and getLockInfo reads the current holder count from Redis to report
 * usage for a database instance. The key for that lookup is built by this class's own getStoreKey,
 * with an optional tenant suffix.
 */
package kd.bos.limiter.impl;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceInfo;
import kd.bos.id.ID;
import kd.bos.limiter.AbstractLimiter;
import kd.bos.limiter.JClient;
import kd.bos.limiter.constant.LimitType;
import kd.bos.limiter.constant.Range;
import kd.bos.limiter.constant.SceneType;
import kd.bos.limiter.constant.TmpTableAction;
import kd.bos.limiter.constant.TmpTableLimitType;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.redis.JedisClient;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmpTableLimiter implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TmpTableLimiter.class);

    /**
     * 临时表 sceneCode 前缀
     * 为了和普通并发编码区分，临时表的并发都定义为 TMP_TABLE_ 开头
     */
    public static final String SCENE_CODE_SUFFIX = "TMP_TABLE_";

    /**
     * 最小锁时间，秒
     */
    public static final int MIN_LOCK_TIME = 120;

    /**
     * 并发限制器的集合
     */
    public Set<ConcurrencyLimiter> limiters = new HashSet<>();

    /**
     * 临时表创建统计
     */
    public static final KDCounter counterCreate = KDCounter.build("temp_table_create", "Temp Table Create");

    /**
     * 临时表新增统计
     */
    public static final KDCounter counterInsert = KDCounter.build("temp_table_insert", "Temp Table Insert");

    /**
     * 获取并发通行证
     * 不参与限流的场景不会加入 limiters，因此 limiters.size() 可能小于 limitMap.size()
     * 但是如果被限流，在 acquire 时就抛出异常 AcquireFailedException
     * 使用后必须调用 close() 方法释放
     */
    public static TmpTableLimiter acquire(TmpTableAction action, Map<TmpTableLimitType, String> limitMap) {

        // Null or empty input, or more than 10 limit types, yields an empty limiter whose close
        // does nothing, so the action runs unlimited.
        if (action == null || limitMap == null || limitMap.isEmpty() || limitMap.size() > 10) {
            return new TmpTableLimiter();
        }

        if (action == TmpTableAction.CREATE) {
            counterCreate.inc();
        }
        if (action == TmpTableAction.INSERT) {
            counterInsert.inc();
        }

        TmpTableLimiter tmpTableLimiter = new TmpTableLimiter();

        // 遍历 limitMap 中的限流类型
        // key 为限流类型 value 为限流指标 如 DBName、ip 等
        for (Map.Entry<TmpTableLimitType, String> entry : limitMap.entrySet()) {

            if (StringUtils.isEmpty(entry.getValue())) {
                continue;
            }

            // The scene code is the prefix plus the type name, and the business code joins the
            // limit value to the action name; for example, value v and action a give v_a.
            String sceneCode = SCENE_CODE_SUFFIX + entry.getKey().getName();
            String bizCode = entry.getValue() + "_" + action.getName();

            // 获取并发限流锁，启用 isHeartbeat
            ConcurrencyLimiter concurrencyLimiter;
            try {
                // Heartbeat is always on for temporary-table permits.
                concurrencyLimiter = ConcurrencyLimiter.acquire(sceneCode, bizCode, true);
            } catch (RuntimeException e) {
                // 被限流或出错时释放本次已获取的通行证
                try {
                    // Permits already taken for earlier entries are closed before the exception is
                    // rethrown, so a refusal on a later type does not leave them held.
                    tmpTableLimiter.close();
                } catch (Exception ex) {
                    LOGGER.error(ex.getMessage());
                }
                throw e;
            }

            // No-limit results hold nothing and are not stored.
            if (!concurrencyLimiter.getNoLimit()) {
                tmpTableLimiter.addLimiter(concurrencyLimiter);
            }

        }

        return tmpTableLimiter;
    }

    /**
     * 临时表限流初始化
     */
    public static void init(Set<TmpTableInitConfig> configs) {

        if (configs == null || configs.size() == 0) {
            return;
        }

        Date now = new Date();
        for (TmpTableInitConfig config : configs) {

            // A config without a type, or with a concurrency below 1, registers no scene.
            if (config.getTmpTableLimitType() == null || config.getConcurrency() < 1) {
                continue;
            }

            // 最小锁定时长
            if (config.getLockTimeout() < MIN_LOCK_TIME) {
                // The passed config itself is changed, raising any timeout under 120 seconds to
                // 120.
                config.setLockTimeout(MIN_LOCK_TIME);
            }

            ConcurrentScene scene = new ConcurrentScene();
            String code = SCENE_CODE_SUFFIX + config.getTmpTableLimitType().getName();
            scene.setSceneName(code);
            scene.setSceneCode(code);
            scene.setFid(ID.genLongId());
            scene.setSceneType(SceneType.TEMPTABLE.getCode());
            scene.setLimitType(LimitType.LOCAL_CONFIG.getCode());
            scene.setRange(Range.CLUSTER.getCode());
            scene.setTenantIsolation(config.isTenantIsolation());
            scene.setConcurrency(config.getConcurrency());
            scene.setLockTimeout(config.getLockTimeout());
            // 临时表限流场景配置不允许超时杀 SQL
            scene.setTimeoutKillSQL(false);
            scene.setSingleUserLimit1(false);
            scene.setLimitEnable(true);
            scene.setCreated(now);

            // putIfAbsent keeps a scene already registered under the same code, so calling init
            // again does not overwrite it.
            ConcurrentSceneManager.scenes.putIfAbsent(code, scene);
        }

    }

    /**
     * 获取设备当前并发
     *
     * @param action  并发动作
     * @param type    限流类型
     * @param dbRoute 数据库路由
     * @return 锁信息
     */
    public static LockInfo getLockInfo(TmpTableAction action, TmpTableLimitType type, DBRoute dbRoute) {

        // Both counts start at zero, so a missing scene, a non-cluster scene or any error returns
        // zeros and a usage rate of 0.
        LockInfo info = new LockInfo();
        try {

            String sceneCode = SCENE_CODE_SUFFIX + type.getName();
            ConcurrentScene scene = ConcurrentSceneManager.scenes.get(sceneCode);
            if (scene == null || scene.getRange() != Range.CLUSTER.getCode()) {
                return info;
            }

            info.setMaxConcurrency(scene.getConcurrency());

            // Mirrors the value_action business code used in acquire, with the database instance
            // name as the value.
            String bizCode = getDBInstanceByRouteKey(dbRoute.getRouteKey()) + "_" + action.getName();
            String key = getStoreKey(sceneCode, bizCode, scene.isTenantIsolation());

            long len = 0;
            try (JedisClient jedis = JClient.get()) {
                // The number of fields in the hash is taken as the current concurrency.
                len = jedis.hlen(key);
            }
            info.setNowConcurrency(len);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return info;
    }

    /**
     * 获取设备当前并发
     *
     * @param action  并发动作
     * @param dbRoute 数据库路由
     * @return 锁信息
     */
    public static LockInfo getLockInfo(TmpTableAction action, DBRoute dbRoute) {
        return getLockInfo(action, TmpTableLimitType.DB_INSTANCE, dbRoute);
    }

    /**
     * 获取数据库实例名
     * 优先使用集群地址，没有集群地址使用 ip:port
     *
     * @param routeKey 调用前确保 RequestContextInfo 中的 tenantId、accountId 不为空。
     * @return 数据库实例名
     */
    public static String getDBInstanceByRouteKey(String routeKey) {

        RequestContextInfo rc = RequestContextInfo.get();
        // The tenant and account from the context, together with the route key, select the data
        // source.
        DataSourceInfo dataSourceInfo = DataSourceFactory.getDataSource(rc.getTenantId(), routeKey, rc.getAccountId(), false);
        // 判断是集群还是单机
        DBConfig dbConfig = dataSourceInfo.getDBConfig();
        // Clustered databases are named by their cluster URL, others by ip:port; for example, host
        // h on port 3306 gives h:3306.
        if (dbConfig.isCluster()) {
            return dbConfig.getClusterDbUrl();
        } else {
            return String.format("%s:%d", dbConfig.getIp(), dbConfig.getPort());
        }
    }

    /**
     * @param sceneCode        场景code
     * @param bizCode          业务code
     * @param isTenantIsolated 是否按照租户隔离
     * @return Key
     */
    public static String getStoreKey(String sceneCode, String bizCode, boolean isTenantIsolated) {
        if (StringUtils.isEmpty(sceneCode) || StringUtils.isEmpty(bizCode)) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(AbstractLimiter.KEY_SUFFIX);
        stringBuilder.append(sceneCode);
        stringBuilder.append("_");
        stringBuilder.append(bizCode);

        // With tenant isolation, the tenant ID is appended, giving prefix + sceneCode_bizCode_t1
        // for tenant t1; a missing context or tenant yields null.
        if (isTenantIsolated) {
            RequestContext context = RequestContext.get();
            if (context == null) {
                return null;
            }
            // 获取当前租户 ID
            String tenantID = context.getTenantId();
            if (StringUtils.isEmpty(tenantID)) {
                return null;
            }
            stringBuilder.append("_");
            stringBuilder.append(context.getTenantId());
        }


        return stringBuilder.toString();
    }

    /**
     * 将单个并发限制器放置到集合中
     *
     * @param limiter 并发限制器
     */
    private void addLimiter(ConcurrencyLimiter limiter) {
        this.limiters.add(limiter);
    }

    /**
     * 释放所有并发限制器
     *
     * @throws Exception 异常
     */
    @Override
    public void close() throws Exception {
        if (limiters.size() > 0) {
            // Each ConcurrencyLimiter.release catches and logs its own exceptions, so every held
            // permit is released even if an earlier one failed.
            for (ConcurrencyLimiter limiter : limiters) {
                limiter.close();
            }
        }
    }
}
