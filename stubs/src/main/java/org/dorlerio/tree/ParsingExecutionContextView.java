/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.tree;

import java.util.function.Consumer;

import org.dorlerio.DelegatingExecutionContext;
import org.dorlerio.ExecutionContext;
import org.dorlerio.SourceFile;

/**
 * A context seen by parsers: it holds the listener that each parsed file is announced to.
 */
public class ParsingExecutionContextView extends DelegatingExecutionContext {
    private static final String PARSING_LISTENER = "org.dorlerio.parsingListener";

    private ParsingExecutionContextView(ExecutionContext delegate) {
        super(delegate);
    }

    public static ParsingExecutionContextView view(ExecutionContext ctx) {
        return ctx instanceof ParsingExecutionContextView ? (ParsingExecutionContextView) ctx : new ParsingExecutionContextView(ctx);
    }

    public ParsingExecutionContextView setParsingListener(Consumer<SourceFile> listener) {
        putMessage(PARSING_LISTENER, listener);
        return this;
    }

    public Consumer<SourceFile> getParsingListener() {
        Consumer<SourceFile> listener = getMessage(PARSING_LISTENER);
        return listener == null ? sourceFile -> {
        } : listener;
    }
}
