/*
 * Rate-limits gateway requests per tenant. One NaturalTimeCluster per tenant id is created lazily
 * in a shared concurrent map and asked whether the current request may pass.
 */
package kd.bos.limiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.limiter.algorithm.NaturalTimeCluster;
import kd.bos.util.StringUtils;

public class GatewayLimiter {
    /**
     * 维护各个租户的限流器
     */
    public static final Map<String, NaturalTimeCluster> NATURAL_TIME_CLUSTER_MAP = new ConcurrentHashMap<>();

    /**
     * 对每个租户的请求进行限流预处理
     * <p>
     * 没有租户ID的请求不予以限流
     *
     * @return boolean true表示允许访问，false表示被限流
     */
    public static boolean isAllowed() {
        String tenantId = RequestContext.get().getTenantId();
        // Requests with no tenant id are always allowed.
        if (StringUtils.isEmpty(tenantId)) {
            return true;
        }
        // 初始化当前租户的限流处理器
        NATURAL_TIME_CLUSTER_MAP.computeIfAbsent(tenantId, k -> new NaturalTimeCluster(tenantId));
        // computeIfAbsent above creates at most one handler per tenant, so concurrent first
        // requests share the same instance.
        NaturalTimeCluster naturalTimeCluster = NATURAL_TIME_CLUSTER_MAP.get(tenantId);
        // 返回当前请求是否允许通过
        return naturalTimeCluster.allowRequest();
    }
}
