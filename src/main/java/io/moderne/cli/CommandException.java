/*
 * Represents a command failure that carries a flag for whether its stack trace is shown. The
 * private constructor leaves the nested builder as the only way to create one: it starts from a
 * message, optionally takes a cause, and shows the stack unless told otherwise.
 */
package io.moderne.cli;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A failure of a command, told to the user with or without its stack trace.
 */
@Getter
public class CommandException extends RuntimeException {
    private final boolean showStack;

    private CommandException(String message, @Nullable Throwable cause, boolean showStack) {
        super(message, cause);
        this.showStack = showStack;
    }

    public static Builder builder(String message) {
        return new Builder(message);
    }

    public static class Builder {
        private final String message;
        private @Nullable Throwable cause;
        /**
         * This defaults to true, so only an explicit showStack(false) hides the trace.
         */
        private boolean showStack = true;

        private Builder(String message) {
            this.message = message;
        }

        /**
         * If this is never called, the cause stays null and the exception is built without one.
         */
        public Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public Builder showStack(boolean showStack) {
            this.showStack = showStack;
            return this;
        }

        public CommandException build() {
            return new CommandException(message, cause, showStack);
        }
    }
}
