/*
 * Scope a limit applies to: thread (0), cluster (1) or single node (2). The cluster limiter
 * enforces limits only when a scene's range equals CLUSTER's code.
 */
package kd.bos.limiter.constant;

/**
 * 限流范围
 */
public enum Range {
    THREAD(0),
    // 集群
    CLUSTER(1),
    // 单个节点
    NODE(2);
    private int code;

    private Range(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * "2" gives NODE; non-numeric or unmatched codes return null, so callers must handle null.
     */
    public static Range getRange(String code) {
        Range ret = null;
        try {
            int c = Integer.parseInt(code);
            switch (c) {
                case 0:
                    ret = THREAD;
                    break;
                case 1:
                    ret = CLUSTER;
                    break;
                case 2:
                    ret = NODE;
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return ret;
    }
}
