/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.gradle;

import java.nio.file.Path;

import org.dorlerio.Parser;

public class GradleParser implements Parser {
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean accept(Path path) {
        return path.toString().endsWith(".gradle");
    }

    public static class Builder {
        public GradleParser build() {
            return new GradleParser();
        }
    }
}
