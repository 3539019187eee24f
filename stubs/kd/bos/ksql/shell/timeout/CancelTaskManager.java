/*
 * Stand-in for the SQL engine's query cancel: logs the request.
 */
package kd.bos.ksql.shell.timeout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelTaskManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CancelTaskManager.class);
    private static final CancelTaskManager INSTANCE = new CancelTaskManager();

    public static CancelTaskManager get() {
        return INSTANCE;
    }

    public void killQueryCancelTask(long threadId, String traceId) {
        LOGGER.warn("kill query: threadId={}, traceId={}", threadId, traceId);
    }
}
