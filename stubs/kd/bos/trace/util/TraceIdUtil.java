/*
 * Stand-in for the platform's TraceIdUtil.
 */
package kd.bos.trace.util;

import kd.bos.id.ID;

public class TraceIdUtil {

    public static String getCurrentTraceIdString() {
        return Long.toHexString(ID.genLongId());
    }
}
