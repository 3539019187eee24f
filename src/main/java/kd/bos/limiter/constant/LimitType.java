/*
 * Source of a scene's limit: database configuration (code 0) or scheme license count (code 1). The
 * cluster limiter compares a scene's int limit type with LOCAL_CONFIG.getCode().
 */
package kd.bos.limiter.constant;

/**
 * 限流配置的类型
 */
public enum LimitType {

    LOCAL_CONFIG(0),// 由数据库配置进行限流
    LICENSE(1);     // 由方案授权数量进行限流
    private int code;

    private LimitType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * "1" gives LICENSE; non-numeric text or an unknown number such as "7" gives null instead of
     * throwing.
     */
    public static LimitType getLimitType(String code) {
        LimitType ret = null;
        try {
            int c = Integer.parseInt(code);
            switch (c) {
                case 0:
                    ret = LOCAL_CONFIG;
                    break;
                case 1:
                    ret = LICENSE;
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
