/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.groovy;

import java.nio.file.Path;

import org.dorlerio.Parser;

public class GroovyParser implements Parser {
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean accept(Path path) {
        return path.toString().endsWith(".groovy");
    }

    public static class Builder {
        public GroovyParser build() {
            return new GroovyParser();
        }
    }
}
