package io.moderne.cli;

import java.nio.file.Path;

import lombok.Value;

/**
 * One line of a build tool's manifest: a file that the build tool already handled.
 */
@Value
public class Manifest {
    Path path;

    public static Manifest fromBuildToolManifest(String line) {
        return new Manifest(Path.of(line.trim()));
    }
}
