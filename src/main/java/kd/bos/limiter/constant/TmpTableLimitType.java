/*
 * Ways to group temporary table limiting, by database instance or by opkey plus instance; getName
 * returns the matching string.
 */
package kd.bos.limiter.constant;

/**
 * 临时表限流的类型
 */
public enum TmpTableLimitType {

    DB_INSTANCE("DB_INSTANCE"),// 按数据库实例
    OP_KEY("OP_KEY");// 按opkey + 数据库实例

    private TmpTableLimitType(String code) {
        this.name = code;
    }

    public String getName() {
        return name;
    }

    private String name;
}
