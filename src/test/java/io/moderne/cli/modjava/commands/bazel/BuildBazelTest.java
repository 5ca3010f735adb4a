/*
 * Tests build-bazel against a small workspace with two java_library targets. The app target
 * declares a resource and -source 11 -target 8 options, and lib depends on a java_import jar. The
 * command gets the workspace twice, the pattern //..., and a stub bazel executable. The first test
 * expects one fragment per target, together with the version, build-tool, project and source-set
 * markers. The second expects a missing import jar to fail with a log line that names the jar. In
 * both tests the workspace must be left without a .moderne directory.
 */
package io.moderne.cli.modjava.commands.bazel;

import io.moderne.cli.modjava.ModJavaRunner;
import io.moderne.serialization.ModerneLargeSourceSet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.SourceFile;
import org.dorlerio.java.marker.JavaProject;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.marker.JavaVersion;
import org.dorlerio.marker.BuildTool;
import org.dorlerio.marker.Marker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class BuildBazelTest {
    @TempDir
    Path dir;

    @Test
    void buildsJavaTargetsIntoFragments() throws Exception {
        Path ws = workspace("dep.jar");
        // The file holds plain text, not a real archive, and the build still succeeds.
        Files.writeString(ws.resolve("lib/dep.jar"), "jar");
        ModJavaRunner.Outcome outcome = buildBazel(ws);
        assertEquals(0, outcome.exitCode(), outcome.all());
        assertFalse(outcome.all().contains("failure"), outcome.all());
        assertFalse(Files.exists(ws.resolve(".moderne")));

        List<File> jars;
        try (Stream<Path> files = Files.list(dir.resolve("out"))) {
            jars = files.map(Path::toFile).collect(Collectors.toList());
        }
        // Two jars, one for each target.
        assertEquals(2, jars.size());
        ModerneLargeSourceSet.extract(jars, dir.resolve("x").toFile(), null);
        ModerneLargeSourceSet lss = new ModerneLargeSourceSet(dir.resolve("x"), getClass().getClassLoader());
        Map<String, SourceFile> sources = lss.sourceFileEntries().stream().map(lss::read)
                .collect(Collectors.toMap(s -> s.getSourcePath().toString(), Function.identity()));
        assertEquals(Set.of("app/App.java", "app/app.properties", "lib/Lib.java"), sources.keySet());
        assertEquals("class App {}\n", sources.get("app/App.java").getText());

        // Read from the resource file, so the javacopts version settings also reach non-Java
        // sources of the target.
        JavaVersion version = marker(sources.get("app/app.properties"), JavaVersion.class);
        assertEquals("11", version.getSourceCompatibility());
        assertEquals("8", version.getTargetCompatibility());
        SourceFile lib = sources.get("lib/Lib.java");
        // lib declares no javacopts, yet its target compatibility is 17.
        assertEquals("17", marker(lib, JavaVersion.class).getTargetCompatibility());
        assertEquals(BuildTool.Type.Bazel, marker(lib, BuildTool.class).getType());
        assertEquals("lib", marker(lib, JavaProject.class).getProjectName());
        JavaSourceSet sourceSet = marker(lib, JavaSourceSet.class);
        assertEquals("java_library", sourceSet.getName());
        // The java_import dependency is resolved to an absolute path inside the workspace.
        assertEquals(List.of(ws.resolve("lib/dep.jar")), sourceSet.getClasspath());
        assertEquals(List.of(), marker(sources.get("app/App.java"), JavaSourceSet.class).getClasspath());
    }

    @Test
    void missingClasspathJarFails() throws Exception {
        // The BUILD file names a jar that is never created, so classpath validation fails.
        Path ws = workspace("missing.jar");
        ModJavaRunner.Outcome outcome = buildBazel(ws);
        assertTrue(outcome.all().contains("failure Compilation info is invalid"), outcome.all());
        assertTrue(Files.readString(dir.resolve("build.log"))
                .contains("Classpath entry " + ws.resolve("lib/missing.jar") + " does not exist"));
        assertFalse(Files.exists(ws.resolve(".moderne")));
    }

    private Path workspace(String jar) throws Exception {
        Path ws = dir.resolve("ws");
        Files.createDirectories(ws.resolve("app"));
        Files.createDirectories(ws.resolve("lib"));
        Files.writeString(ws.resolve("app/App.java"), "class App {}\n");
        Files.writeString(ws.resolve("app/app.properties"), "a=1\n");
        Files.writeString(ws.resolve("app/BUILD"), "java_library(\n    name = \"app\",\n    srcs = [\"App.java\"],\n" +
                "    resources = [\"app.properties\"],\n    javacopts = [\"-source\", \"11\", \"-target\", \"8\"],\n)\n");
        Files.writeString(ws.resolve("lib/Lib.java"), "class Lib {\n    int x;\n}\n");
        Files.writeString(ws.resolve("lib/BUILD.bazel"), "java_library(name = \"lib\", srcs = [\"Lib.java\"], deps = [\":dep\"])\n" +
                "java_import(name = \"dep\", jars = [\"" + jar + "\"])\n");
        return ws;
    }

    private ModJavaRunner.Outcome buildBazel(Path ws) throws Exception {
        // The stub path resolves against the working directory, so the tests must run from the
        // directory that contains stubs.
        return ModJavaRunner.run(dir.resolve("build.log"), "build-bazel", ws.toString(), ws.toString(), "//...",
                Path.of("stubs/bazel").toAbsolutePath().toString(), "--output-dir", dir.resolve("out").toString());
    }

    /**
     * Returns the first marker of the type. orElseThrow makes a missing marker fail the test.
     */
    private static <M extends Marker> M marker(SourceFile sourceFile, Class<M> type) {
        return sourceFile.getMarkers().getMarkers().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }
}
