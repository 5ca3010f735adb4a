package io.moderne.cli;

/**
 * The symbols that start a line of a command's output.
 */
public final class Icons {
    public static final String STEP = "•";
    public static final String SUCCESS = "✓";
    public static final String FAILURE = "✗";
    public static final String WARNING = "⚠";

    private Icons() {
    }
}
