package io.moderne.cli.metrics;

/**
 * Writes metrics now and then from start, and once more on close.
 */
public interface ScheduledMetricsWriter extends AutoCloseable {
    void start();

    @Override
    void close();
}
