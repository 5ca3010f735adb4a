/*
 * Locates the CLI's per-user folder and copies classpath resources into temporary files, so code
 * that needs a real file path can use resources bundled in the jar.
 */
package io.moderne.cli.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class ConfigurationDirectory {
    private ConfigurationDirectory() {
    }

    /**
     * The CLI's own folder, ~/.moderne/cli.
     */
    public static Path dotModerne() {
        // This is resolved from user.home on each call and never created here, so callers must
        // handle the folder being absent.
        return Path.of(System.getProperty("user.home"), ".moderne", "cli");
    }

    /**
     * A temporary file holding the bytes of the classpath resource.
     */
    public static Path getClasspathResource(String name) {
        try (InputStream in = ConfigurationDirectory.class.getClassLoader().getResourceAsStream(name)) {
            // getResourceAsStream gives null for an absent resource, and this turns that into a
            // failure that names the resource.
            if (in == null) {
                throw new IllegalStateException("Missing classpath resource " + name);
            }
            // The resource name ends the file name, so the copy keeps its extension.
            Path file = Files.createTempFile("mod-java-", "-" + name);
            file.toFile().deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile already made an empty file, and
            // without it the copy would fail.
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
