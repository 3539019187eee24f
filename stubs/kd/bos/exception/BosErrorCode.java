/*
 * Stand-in for the platform's BosErrorCode: the shared error codes.
 */
package kd.bos.exception;

public class BosErrorCode {

    /**
     * 超过限流最大次数
     */
    public static final ErrorCode limitOverMaxCount = new ErrorCode("bos.limitOverMaxCount");
}
