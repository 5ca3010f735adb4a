/*
 * Turns the checked IOException of creating directories into an unchecked one; a directory that
 * already exists is not an error.
 */
package io.moderne.cli.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtils {
    private FileUtils() {
    }

    public static void createDirectoriesIfNotExists(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
