/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.polyglot;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Each detail is one more line of the message.
     */
    public static Builder builder(String message, String... details) {
        return new Builder(message).details(details);
    }

    public static class Builder {
        private final List<String> message = new ArrayList<>();
        private @Nullable Throwable cause;
        private String[] fixSuggestions = new String[0];
        private boolean partialSuccess;

        private Builder(String message) {
            this.message.add(message);
        }

        private Builder details(String... details) {
            message.addAll(List.of(details));
            return this;
        }

        /**
         * Each detail is one more line of the message, telling what the cause means.
         */
        public Builder cause(Throwable cause, String... details) {
            this.cause = cause;
            return details(details);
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
            return new RemoteException(String.join("\n", message), cause, fixSuggestions, partialSuccess);
        }
    }
}
