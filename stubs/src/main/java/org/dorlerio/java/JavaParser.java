/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.java;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dorlerio.Parser;
import org.dorlerio.java.internal.JavaTypeCache;

public class JavaParser implements Parser {
    private final List<Path> classpath;
    private final JavaTypeCache typeCache;

    private JavaParser(List<Path> classpath, JavaTypeCache typeCache) {
        this.classpath = classpath;
        this.typeCache = typeCache;
    }

    public static Builder fromJavaVersion() {
        return new Builder();
    }

    @Override
    public boolean accept(Path path) {
        return path.toString().endsWith(".java");
    }

    public static class Builder {
        private final List<Path> classpath = new ArrayList<>();
        private JavaTypeCache typeCache = new JavaTypeCache();

        public Builder classpath(Collection<Path> classpath) {
            this.classpath.addAll(classpath);
            return this;
        }

        public Builder typeCache(JavaTypeCache typeCache) {
            this.typeCache = typeCache;
            return this;
        }

        public JavaParser build() {
            return new JavaParser(classpath, typeCache);
        }
    }
}
