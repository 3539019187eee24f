-- 限流场景（SceneManager.load 读取），建在每个账套的库中
CREATE TABLE t_lic_group (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100)
);

CREATE TABLE t_cbs_limit_scene (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcode VARCHAR(100) NOT NULL,
    fname VARCHAR(200),
    flimit_enable CHAR(1) DEFAULT '1',      -- 限流开关：0 关闭，1 开启
    fwarn_enable CHAR(1) DEFAULT '0',       -- 告警开关：0 关闭，1 开启
    fwarn_threshold INT DEFAULT 0,          -- 告警百分比阈值
    frange CHAR(1) DEFAULT '2',             -- 0 线程，1 集群，2 节点
    ftype CHAR(1) DEFAULT '0',              -- 0 数据库配置，1 方案授权数量
    fis_async CHAR(1) DEFAULT '0',          -- 0 同步，1 异步
    falgorithm CHAR(1) DEFAULT '1',         -- 0 计数器，1 固定窗口，2 滑动窗口
    fmax_count BIGINT DEFAULT 0,
    fmax_size BIGINT DEFAULT 0,
    fwindow_time BIGINT DEFAULT 0,
    fwindow_time_unit CHAR(1) DEFAULT '0',  -- 0 秒，1 分，2 时，3 天
    flimit_time BIGINT DEFAULT 0,
    flimit_time_unit CHAR(1),
    fdescription VARCHAR(500),
    finclude_package VARCHAR(1000),         -- 逗号分隔
    fexclude_package VARCHAR(1000),         -- 逗号分隔
    fcreated TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
    fupdated TIMESTAMP
);
