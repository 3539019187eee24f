/*
 * Operations on temporary tables that can be limited; getName returns the constant's matching
 * string.
 */
package kd.bos.limiter.constant;

/**
 * 作用于临时表的操作
 */
public enum TmpTableAction {

    CREATE("CREATE"),// 建表
    INSERT("INSERT");// 插入数据

    private TmpTableAction(String code) {
        this.name = code;
    }

    public String getName() {
        return name;
    }

    private String name;

}
