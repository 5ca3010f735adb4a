/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.util.function.Consumer;
import java.util.function.Function;

import org.dorlerio.internal.lang.Nullable;

/**
 * Messages shared by parsers, recipes and the scheduler during one parse or run, and the handler
 * of the errors they meet.
 */
public interface ExecutionContext {
    @Nullable
    <T> T getMessage(String key);

    void putMessage(String key, Object value);

    Consumer<Throwable> getOnError();

    default <T> T computeMessageIfAbsent(String key, Function<String, T> mappingFunction) {
        T value = getMessage(key);
        if (value == null) {
            value = mappingFunction.apply(key);
            putMessage(key, value);
        }
        return value;
    }
}
