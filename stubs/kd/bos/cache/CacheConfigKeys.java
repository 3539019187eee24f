/*
 * Stand-in for the platform's CacheConfigKeys: names the system property that holds a region's Redis URL.
 */
package kd.bos.cache;

public class CacheConfigKeys {

    public static final String SESSIONLESS_KEY = "redis.sessionless.url";

    /**
     * @param region 区域，null 时取默认区域
     * @return 存放该区域 redis 地址的配置项名
     */
    public static String getSessionlessConfigKey(String region) {
        return region == null ? SESSIONLESS_KEY : SESSIONLESS_KEY + "." + region;
    }
}
