/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.internal;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Times a block into Micrometer's global registry; the block tags the timer.
 */
public final class MetricsHelper {
    private MetricsHelper() {
    }

    public static void record(String name, Consumer<Timer.Builder> block) {
        record(name, timer -> {
            block.accept(timer);
            return null;
        });
    }

    public static <T> T record(String name, Function<Timer.Builder, T> block) {
        Timer.Builder timer = Timer.builder(name);
        Timer.Sample sample = Timer.start(Metrics.globalRegistry);
        try {
            return block.apply(timer);
        } finally {
            sample.stop(timer.register(Metrics.globalRegistry));
        }
    }
}
