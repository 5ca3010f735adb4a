/*
 * Walks a directory tree and returns, sorted, the regular files that pass both the parser's accept
 * test and a glob filter on their root-relative path.
 */
package io.moderne.cli.build;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.polyglot.OmniParser;

public class ModJavaBuildFilter {
    /**
     * The regular files under root that the parser accepts and the inclusion includes, in path
     * order.
     */
    public List<Path> accepted(OmniParser parser, FileInclusion inclusion, Path root) {
        // The walk's stream holds open directory handles, so try-with-resources closes it even
        // when a filter throws.
        try (Stream<Path> files = Files.walk(root)) {
            // Inclusion sees paths relative to root, so root /repo with file /repo/src/A.java is
            // tested as src/A.java.
            return files.filter(Files::isRegularFile)
                    .filter(parser::accept)
                    .filter(path -> inclusion.includes(root.relativize(path)))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
