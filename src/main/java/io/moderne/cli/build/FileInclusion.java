package io.moderne.cli.build;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The files a build includes: one glob a line, matched against the path relative to the root.
 * Blank text includes everything.
 */
public class FileInclusion {
    private final List<PathMatcher> globs;

    public FileInclusion(String inclusion) {
        this.globs = inclusion.lines()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .map(line -> FileSystems.getDefault().getPathMatcher("glob:" + line))
                .collect(Collectors.toList());
    }

    public boolean includes(Path relativePath) {
        return globs.isEmpty() || globs.stream().anyMatch(glob -> glob.matches(relativePath));
    }
}
