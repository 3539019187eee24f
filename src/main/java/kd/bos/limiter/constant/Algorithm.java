/*
 * Limiting algorithms, each tied to a fixed integer code from 0 to 4 that getCode returns and
 * getAlgorithm maps back.
 */
package kd.bos.limiter.constant;

/**
 * 限流算法
 */
public enum Algorithm {
    COUNTER(0),
    FIXED_WINDOW(1),
    SLIDING_WINDOW(2),
    TOKEN_BUCKET(3),
    LEAKY_BUCKET(4);
    private int code;

    private Algorithm(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Parses a decimal string, so "3" gives TOKEN_BUCKET. Non-numeric text throws
     * NumberFormatException and a number outside 0 to 4 throws RuntimeException naming the code,
     * whereas LimitType and Range return null in those cases.
     */
    public static Algorithm getAlgorithm(String code) {
        Algorithm ret;
        try {
            int c = Integer.parseInt(code);
            switch (c) {
                case 0:
                    ret = COUNTER;
                    break;
                case 1:
                    ret = FIXED_WINDOW;
                    break;
                case 2:
                    ret = SLIDING_WINDOW;
                    break;
                case 3:
                    ret = TOKEN_BUCKET;
                    break;
                case 4:
                    ret = LEAKY_BUCKET;
                    break;
                default:
                    throw new RuntimeException("Algorithm not supported, code = " + code);
            }
        } catch (NumberFormatException e) {
            throw e;
        }
        return ret;
    }
}
