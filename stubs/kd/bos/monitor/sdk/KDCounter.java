/*
 * Stand-in for the platform's monitoring counter: hands on to the Prometheus simpleclient Counter.
 */
package kd.bos.monitor.sdk;

import io.prometheus.client.Counter;

public class KDCounter {

    private final Counter counter;

    private KDCounter(Counter counter) {
        this.counter = counter;
    }

    public static KDCounter build(String name, String help, String... labelNames) {
        return new KDCounter(Counter.build().name(name).help(help).labelNames(labelNames).register());
    }

    public void inc() {
        counter.inc();
    }

    public Counter.Child labels(String... labelValues) {
        return counter.labels(labelValues);
    }
}
