/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.java;

import java.nio.file.Path;
import java.util.Collection;

import org.dorlerio.Parser;
import org.dorlerio.java.internal.JavaTypeCache;

public class JavaParser implements Parser {
    public static Builder fromJavaVersion() {
        return new Builder();
    }

    @Override
    public boolean accept(Path path) {
        return path.toString().endsWith(".java");
    }

    public static class Builder {
        public Builder classpath(Collection<Path> classpath) {
            return this;
        }

        public Builder typeCache(JavaTypeCache typeCache) {
            return this;
        }

        public JavaParser build() {
            return new JavaParser();
        }
    }
}
