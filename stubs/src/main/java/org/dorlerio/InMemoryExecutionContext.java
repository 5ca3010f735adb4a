/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.dorlerio.internal.lang.Nullable;

public class InMemoryExecutionContext implements ExecutionContext {
    private final Map<String, Object> messages = new ConcurrentHashMap<>();
    private final Consumer<Throwable> onError;

    public InMemoryExecutionContext() {
        this(t -> {
        });
    }

    public InMemoryExecutionContext(Consumer<Throwable> onError) {
        this.onError = onError;
    }

    @Override
    @SuppressWarnings("unchecked")
    public @Nullable <T> T getMessage(String key) {
        return (T) messages.get(key);
    }

    @Override
    public void putMessage(String key, Object value) {
        messages.put(key, value);
    }

    @Override
    public Consumer<Throwable> getOnError() {
        return onError;
    }
}
