/*
 * Stand-in for the platform's event service: logs the event through slf4j.
 */
package kd.bos.govern.eventdata.reporter;

import kd.bos.govern.eventdata.types.LimitEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDataReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventDataReporter.class);

    public static void report(LimitEvent event, String message) {
        LOGGER.warn("{}: {}", event.getClass().getSimpleName(), message);
    }
}
