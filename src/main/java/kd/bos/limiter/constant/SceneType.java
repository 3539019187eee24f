/*
 * Kinds of limited scenes, each carrying a fixed integer code from 0 to 4 that getCode returns.
 */
package kd.bos.limiter.constant;

/**
 * 场景的类型
 */
public enum SceneType {

    REPORT(0),  // 报表
    IMPORT(1),  // 导入
    EXPORT(2),  // 导出
    MESSAGE_CENTER(3),// 消息中心
    TEMPTABLE(4);     // 读写临时表
    private int code;

    private SceneType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
