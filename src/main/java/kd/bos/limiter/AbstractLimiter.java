/*
 * Base for concurrency limiters that callers close after use, so close hands off to the subclass's
 * release. Static helpers build the Redis key a scene and business code are counted under. Another
 * helper encodes a limiter's scene, business code, optional tenant and unique id into one
 * length-prefixed concurrent id, and decode turns such an id back into a ConcurrentInstance.
 * getConcurrentID reads the scene, bizCode, tenantID and uniqueID fields, so subclasses must set
 * them first. tenantID is read only for tenant-isolated scenes.
 */
package kd.bos.limiter;

import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.limiter.scene.ConcurrentInstance;
import kd.bos.limiter.scene.ConcurrentScene;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.util.StringUtils;

/** 
 * @description 抽象类 
 */
public abstract class AbstractLimiter implements AutoCloseable, Serializable {
    /**
     * Leading part of every key built by getStoreKey; for example, scene S1 and business b give
     * RATE_LIMITER_S1_b.
     */
    public static final String KEY_SUFFIX = "RATE_LIMITER_";
    /**
     * 自定义分隔符
     */
    public static final String DELIMITER = "_";

    /**
     * Separates each length from its value in the concurrent id, and decode finds these separators
     * with indexOf.
     */
    public static final String COLON = ":";

    // ------------------- field -------------------
    /**
     * 并发数场景
     */
    protected ConcurrentScene scene;
    /**
     * 并发数场景编码
     */
    protected String sceneCode;
    /**
     * 业务编码
     */
    protected String bizCode;
    /**
     * 业务标识在redis中对应的key
     */
    public String storeKey;
    /**
     * 业务标识
     */
    public String uniqueID;
    /**
     * 租户ID
     */
    protected String tenantID;

    protected boolean isHeartbeat = false;

    // ------------------- method -------------------
    /**
     * 是否允许业务通过
     *
     * @return 如果允许就返回true，否则返回false。
     */
    protected abstract boolean allow();

    /**
     * 业务处理完成后，需要执行释放逻辑。
     *
     */
    public abstract void release();

    /**
     * Lets a limiter be used in try-with-resources, so release runs however the block ends.
     */
    @Override
    public void close() throws Exception {
        release();
    }

    /**
     * 组装存储并发数的key
     */
    public static String getStoreKey(String sceneCode, String bizCode) {
        // A missing scene or business code yields null rather than a partial key.
        if (StringUtils.isEmpty(sceneCode) || StringUtils.isEmpty(bizCode)) {
            return null;
        }
        // The scene decides tenant isolation, and an unknown scene code also yields null.
        ConcurrentScene scene = ConcurrentSceneManager.getScene(sceneCode);
        if (scene == null) {
            return null;
        }
        // store，如果租户隔离，需要在key中添加租户ID
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(KEY_SUFFIX);
        stringBuilder.append(sceneCode);
        stringBuilder.append(DELIMITER);
        stringBuilder.append(bizCode);
        // Tenant-isolated scenes append the current tenant, e.g. RATE_LIMITER_S1_b_t1, so each
        // tenant is counted apart; with no request context or no tenant the key is null.
        if (scene.isTenantIsolation()) {
            RequestContext context = RequestContext.get();
            if (context == null || StringUtils.isEmpty(context.getTenantId())) {
                return null;
            }
            stringBuilder.append(DELIMITER);
            stringBuilder.append(context.getTenantId());
        }
        return stringBuilder.toString();
    }

    /**
     * 获取并发ID
     */
    public String getConcurrentID() {
        // Without a scene the id cannot be built, so null is returned.
        if (scene == null) {
            return null;
        }
        String sceneCode = scene.getSceneCode();
        // 格式 {count}{sceneCode-length}:{sceneCode}_{bizCode-length}:{bizCode}_{tenantID-length}:{tenantID}_{uniqueID-length}:{uniqueID}
        // 编码处理：4表示租户隔离，3表示普通  sceneCode-length：场景编号长度；sceneCode：场景编码；bizCode-length：业务编码长度；bizCode：业务编码；tenantID-length：租户ID长度；tenantID：租户ID；uniqueID-length：业务标识长度；uniqueID：业务标识
        StringBuilder builder = new StringBuilder();
        // The leading digit is the number of parts that follow, and decode reads it back to know
        // whether a tenant part is present.
        if (scene.isTenantIsolation()) {
            builder.append("4");
        } else {
            builder.append("3");
        }
        // Each part is prefixed by its length, so underscores or colons inside values do not
        // confuse decode; scene S1, business b and unique id u1 without isolation give
        // 32:S1_1:b_2:u1.
        builder.append(sceneCode.length());
        builder.append(COLON);
        builder.append(sceneCode);
        builder.append(DELIMITER);
        builder.append(bizCode.length());
        builder.append(COLON);
        builder.append(bizCode);
        builder.append(DELIMITER);
        if (scene.isTenantIsolation()) {
            builder.append(tenantID.length());
            builder.append(COLON);
            builder.append(tenantID);
            builder.append(DELIMITER);
        }
        builder.append(uniqueID.length());
        builder.append(COLON);
        builder.append(uniqueID);
        return builder.toString();

    }

    /**
     * 解码
     *
     * @param concurrentID concurrentID被保存到内存中，这里进行解析。
     */
    public static ConcurrentInstance decode(final String concurrentID) throws Exception {
        // An id that is empty, or has no colon after its first character, is not an encoded id and
        // yields null.
        if (StringUtils.isEmpty(concurrentID) || concurrentID.indexOf(COLON) <= 0) {
            return null;
        }
        ConcurrentInstance concurrentInstance = new ConcurrentInstance();

        // count
        int count = Integer.parseInt(concurrentID.substring(0, 1));
        // sceneCode
        int startIndex = 1;
        int endIndex = concurrentID.indexOf(COLON);
        // Parsing 32:S1_1:b_2:u1, the first colon is at index 2 and the length is 2, so the scene
        // is characters 3 to 5, which is S1.
        int len = Integer.parseInt(concurrentID.substring(startIndex, endIndex));
        startIndex = endIndex + 1;
        endIndex = startIndex + len;
        String sceneCode = concurrentID.substring(startIndex, endIndex);
        concurrentInstance.setSceneCode(sceneCode);
        // bizCode
        startIndex = endIndex + 1;
        endIndex = concurrentID.indexOf(COLON, startIndex);
        len = Integer.parseInt(concurrentID.substring(startIndex, endIndex));
        startIndex = endIndex + 1;
        endIndex = startIndex + len;
        String bizCode = concurrentID.substring(startIndex, endIndex);
        concurrentInstance.setBizCode(bizCode);
        // Only a count of 4 carries a tenant part, matching getConcurrentID.
        if (count == 4) {
            // tenantID
            startIndex = endIndex + 1;
            endIndex = concurrentID.indexOf(COLON, startIndex);
            len = Integer.parseInt(concurrentID.substring(startIndex, endIndex));
            startIndex = endIndex + 1;
            endIndex = startIndex + len;
            String tenantID = concurrentID.substring(startIndex, endIndex);
            concurrentInstance.setTenantID(tenantID);
        }


        // uniqueID
        startIndex = endIndex + 1;
        endIndex = concurrentID.indexOf(COLON, startIndex);
        len = Integer.parseInt(concurrentID.substring(startIndex, endIndex));
        startIndex = endIndex + 1;
        endIndex = startIndex + len;
        String uniqueID = concurrentID.substring(startIndex, endIndex);
        concurrentInstance.setUniqueID(uniqueID);

        return concurrentInstance;
    }

    /**
     * 获取当前用户的id
     */
    public static String getCurrUserID() {
        // Every caller without a request context gets the same fixed id below.
        RequestContext context = RequestContext.get();
        if (context == null) {
            // 没有请求上下文时，取一个特殊的用户ID。
            return "-101101";
        }
        return Long.toString(context.getCurrUserId());
    }

    public boolean isHeartbeat() {
        return isHeartbeat;
    }

    public void setHeartbeat(boolean heartbeat) {
        isHeartbeat = heartbeat;
    }
}
