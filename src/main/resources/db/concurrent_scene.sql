-- 并发限流场景（ConcurrentSceneManager.init 读取），建在元数据库中
CREATE TABLE T_MONITOR_RATELIMITER_SCENE (
    fid BIGINT NOT NULL PRIMARY KEY,
    fscene_name VARCHAR(200),
    fscene_code VARCHAR(100) NOT NULL,
    fscene_type INT DEFAULT 0 NOT NULL,              -- SceneType
    flimit_type INT DEFAULT 0 NOT NULL,              -- 0 并发，1 消息去重
    frange INT DEFAULT 1 NOT NULL,                   -- 1 集群，2 节点
    ftenant_isolation CHAR(1) DEFAULT '0' NOT NULL,  -- 1 租户隔离
    fconcurrency BIGINT DEFAULT 0 NOT NULL,
    flock_timeout BIGINT DEFAULT 0 NOT NULL,         -- 秒
    ftimeout_kill_sql CHAR(1) DEFAULT '0' NOT NULL,  -- 1 超时杀 SQL
    fsingle_user_limit_1 CHAR(1) NOT NULL,           -- 0 时单用户只保留一个并发
    fslow_time BIGINT DEFAULT 0 NOT NULL,            -- 慢操作阈值，秒
    fduplicate_window_time BIGINT DEFAULT 0 NOT NULL,-- 去重窗口，秒
    flimit_enable CHAR(1) DEFAULT '1' NOT NULL,      -- 1 开启
    fcreated TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    fupdated TIMESTAMP
);
