/*
 * Unchecked exception signalling that a limiting permit was not acquired; getMessage returns the
 * fixed MESSAGE text.
 */
package kd.bos.limiter.exception;

/**
 * 执行获取限流操作异常
 */
public class AcquireFailedException extends RuntimeException {

    public static final String MESSAGE = "Failed to acquire rate limiting permission.";

    @Override
    public String getMessage() {
        return MESSAGE;
    }
}
