/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.polyglot;

import lombok.Getter;

import org.dorlerio.internal.lang.Nullable;

/**
 * A failure meant for the user on the far end of a remote progress bar, with what may fix it.
 */
@Getter
public class RemoteException extends RuntimeException {
    private final String[] fixSuggestions;
    private final boolean partialSuccess;

    private RemoteException(String message, @Nullable Throwable cause, String[] fixSuggestions, boolean partialSuccess) {
        super(message, cause);
        this.fixSuggestions = fixSuggestions;
        this.partialSuccess = partialSuccess;
    }

    public static Builder builder(String message) {
        return new Builder(message);
    }

    public static class Builder {
        private final String message;
        private @Nullable Throwable cause;
        private String[] fixSuggestions = new String[0];
        private boolean partialSuccess;

        private Builder(String message) {
            this.message = message;
        }

        public Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        public Builder fixSuggestions(String... fixSuggestions) {
            this.fixSuggestions = fixSuggestions;
            return this;
        }

        public Builder partialSuccess(boolean partialSuccess) {
            this.partialSuccess = partialSuccess;
            return this;
        }

        public RemoteException build() {
            return new RemoteException(message, cause, fixSuggestions, partialSuccess);
        }
    }
}
