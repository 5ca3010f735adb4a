/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.dorlerio.internal.lang.Nullable;

/**
 * The base of the typed views of a context: every message goes to the context it views.
 */
@RequiredArgsConstructor
public abstract class DelegatingExecutionContext implements ExecutionContext {
    protected final ExecutionContext delegate;

    @Override
    public @Nullable <T> T getMessage(String key) {
        return delegate.getMessage(key);
    }

    @Override
    public void putMessage(String key, Object value) {
        delegate.putMessage(key, value);
    }

    @Override
    public Consumer<Throwable> getOnError() {
        return delegate.getOnError();
    }
}
