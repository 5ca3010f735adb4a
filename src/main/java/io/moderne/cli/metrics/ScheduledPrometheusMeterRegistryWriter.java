/*
 * A single daemon thread scrapes the registry on a fixed schedule and overwrites the file each
 * time. close stops that thread, takes one last scrape, then unregisters the registry from
 * Micrometer's global set and closes it. The registry must be a PrometheusMeterRegistry, because
 * each write casts it in order to scrape.
 */
package io.moderne.cli.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Writes the registry's Prometheus text to the path every ten seconds and once more on close;
 * writes nothing when the path is null.
 */
public class ScheduledPrometheusMeterRegistryWriter implements ScheduledMetricsWriter {
    private final @Nullable Path path;
    private final MeterRegistry registry;
    /**
     * The thread is a daemon so a writer that is never closed does not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "metrics-writer");
        thread.setDaemon(true);
        return thread;
    });

    public ScheduledPrometheusMeterRegistryWriter(@Nullable Path path, MeterRegistry registry) {
        this.path = path;
        this.registry = registry;
    }

    @Override
    public void start() {
        if (path != null) {
            // With an initial delay of zero, the file appears at once. An exception thrown by
            // write stops all later scheduled runs.
            scheduler.scheduleAtFixedRate(this::write, 0, 10, TimeUnit.SECONDS);
        }
    }

    @Override
    public void close() {
        // shutdownNow does not wait for a running write. Because write is synchronized, the final
        // write below waits for it rather than interleaving.
        scheduler.shutdownNow();
        write();
        // Removing the registry before closing it stops the global registry from forwarding meters
        // to a closed registry.
        Metrics.removeRegistry(registry);
        registry.close();
    }

    private synchronized void write() {
        if (path != null) {
            try {
                // writeString truncates the file, so it only ever holds the latest scrape.
                Files.writeString(path, ((PrometheusMeterRegistry) registry).scrape(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
