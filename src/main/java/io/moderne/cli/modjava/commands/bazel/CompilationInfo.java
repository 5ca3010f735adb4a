/*
 * Holds one Bazel target's compilation details, filled by Jackson from snake_case JSON whose
 * unknown fields are ignored. Its accessors turn absent lists into empty ones or nulls, resolve
 * source and resource paths against a root directory, and look up javac flag values.
 */
package io.moderne.cli.modjava.commands.bazel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.dorlerio.internal.lang.Nullable;

@AllArgsConstructor
@NoArgsConstructor
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CompilationInfo {
    List<Path> srcs;
    List<Path> resources;
    List<Path> compilationClasspath;
    List<String> javacOptions;
    String originatingRule;
    String target;
    @Nullable
    String kind;

    /**
     * Only the kind's prefix counts: "java_library" is Java, and a null kind is neither Java nor
     * Kotlin.
     */
    public boolean isJava() {
        if (kind != null && kind.startsWith("java_")) {
            return true;
        }
        return false;
    }

    public boolean isKotlin() {
        if (kind != null && kind.startsWith("kt_jvm_")) {
            return true;
        }
        return false;
    }

    // json nullable list
    public List<Path> getCompilationClasspath() {
        if (compilationClasspath == null) {
            return Collections.emptyList();
        }
        return compilationClasspath;
    }

    public List<Path> getProjectSources(Path rootDir) {
        return projectPaths(rootDir, srcs);
    }

    public List<Path> getProjectResources(Path rootDir) {
        return projectPaths(rootDir, resources);
    }

    @NotNull
    private List<Path> projectPaths(Path rootDir, @Nullable List<Path> paths) {
        if (paths == null) {
            return Collections.emptyList();
        }
        List<Path> projectPaths = new ArrayList<>(paths.size());
        // Paths are taken as relative to rootDir: "src/A.java" becomes rootDir/src/A.java, while
        // "external/x/B.java" is dropped; the result keeps the input order.
        for (Path path : paths) {
            // Skip paths under Bazel's "external" directory
            if (!path.toString().startsWith("external/")) {
                projectPaths.add(rootDir.resolve(path));
            }
        }
        return projectPaths;
    }

    @Nullable
    public String getJavaOptions(String flag) {
        // Could build an index for large numbers of java options... but probably isn't useful
        if (javacOptions == null) {
            return null;
        }
        // Returns the option right after the first match of flag: with ["-source", "17"],
        // "-source" gives "17". A flag that is the last option has no value, so the loop ends and
        // null is returned.
        for (Iterator<String> iter = javacOptions.iterator(); iter.hasNext(); ) {
            String option = iter.next();
            if (option.equals(flag) && iter.hasNext()) {
                return iter.next();
            }
        }
        return null;
    }
}
