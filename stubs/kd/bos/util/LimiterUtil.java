/*
 * Stand-in for the platform's LimiterUtil: the host's boot state, from the system property system.boot.finish.
 */
package kd.bos.util;

public class LimiterUtil {

    public static final String BOOT_FINISH_KEY = "system.boot.finish";

    /**
     * @return 宿主是否已启动完成
     */
    public static boolean isSystemBootFinish() {
        return Boolean.getBoolean(BOOT_FINISH_KEY);
    }
}
