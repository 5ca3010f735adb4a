/*
 * Opens log files for appending, turning the checked IOException of opening into an
 * UncheckedIOException.
 */
package io.moderne.cli.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class LogUtils {
    private LogUtils() {
    }

    /**
     * A writer that appends to the log, flushing each line.
     */
    public static PrintWriter createLogWriter(Path log) {
        try {
            // CREATE with APPEND makes the file if it is missing and never truncates earlier
            // lines; the parent folder must already exist.
            return new PrintWriter(Files.newBufferedWriter(log, StandardOpenOption.CREATE, StandardOpenOption.APPEND), true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
