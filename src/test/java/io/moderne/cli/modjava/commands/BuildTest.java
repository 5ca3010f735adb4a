/*
 * Tests the build command end to end. The build helper Base64-encodes the inclusion patterns,
 * places them as the second positional and adds any extra arguments after the output directory;
 * read extracts a jar and deserializes every source in it. The first test covers inclusion
 * patterns, a manifest of files to skip, progress messages, jar manifest attributes and a metrics
 * file, and then rebuilds with an empty inclusion. The other tests cover space-indentation
 * detection and an inclusion argument that is not valid Base64.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.modjava.ModJavaRunner;
import io.moderne.serialization.ModerneLargeSourceSet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.SourceFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildTest {
    @TempDir
    Path dir;

    private ModJavaRunner.Outcome build(Path root, String inclusion, Path out, String... more) throws Exception {
        // getBytes uses the default charset, which is enough for the ASCII patterns used here.
        List<String> args = Stream.concat(Stream.of("build", root.toString(),
                Base64.getEncoder().encodeToString(inclusion.getBytes()), "--output-dir", out.toString()), Stream.of(more)).toList();
        return ModJavaRunner.run(dir.resolve("build.log"), args.toArray(String[]::new));
    }

    /**
     * Sorted so that get(0) is stable. After a second build the new jar's name is not known, so it
     * is found by excluding the first one.
     */
    private static List<Path> jars(Path out) throws Exception {
        try (Stream<Path> files = Files.list(out)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    private static List<SourceFile> read(Path jar, Path into) throws Exception {
        ModerneLargeSourceSet.extract(List.of(jar.toFile()), into.toFile(), null);
        ModerneLargeSourceSet lst = new ModerneLargeSourceSet(into, BuildTest.class.getClassLoader());
        return lst.sourceFileEntries().stream().map(lst::read).collect(Collectors.toList());
    }

    @Test
    void buildsAFragmentOfTheIncludedGroovyAndGradleFiles() throws Exception {
        Path root = Files.createDirectories(dir.resolve("repo"));
        Files.writeString(root.resolve("build.gradle"), "plugins {\n\tid 'java'\n}\n");
        Files.createDirectories(root.resolve("src/a"));
        Files.writeString(root.resolve("src/a/A.groovy"), "class A {\n\tdef x\n}\n");
        Files.writeString(root.resolve("src/a/B.java"), "class B {}\n");
        Files.writeString(root.resolve("src/a/Done.groovy"), "class Done {}\n");
        Files.createDirectories(root.resolve("other"));
        Files.writeString(root.resolve("other/C.groovy"), "class C {}\n");
        Path manifest = Files.writeString(dir.resolve("manifest"), root.resolve("src/a/Done.groovy").toAbsolutePath() + "\n");
        Path out = dir.resolve("out");
        Path metrics = dir.resolve("metrics.txt");

        // Only build.gradle and src/a/A.groovy remain: other/C.groovy falls outside both patterns,
        // B.java is not a Groovy or Gradle file, and Done.groovy is listed in the manifest. That
        // gives the two steps checked below.
        ModJavaRunner.Outcome outcome = build(root, "build.gradle\nsrc/**\n", out, manifest.toString(), "--metrics", metrics.toString());

        assertEquals(0, outcome.exitCode(), outcome.all());
        assertTrue(outcome.messages().contains("max 2"), outcome.all());
        assertEquals(2, outcome.messages().stream().filter("step"::equals).count(), outcome.all());
        List<SourceFile> sources = read(jars(out).get(0), dir.resolve("x"));
        assertEquals(List.of(Path.of("build.gradle"), Path.of("src/a/A.groovy")),
                sources.stream().map(SourceFile::getSourcePath).sorted().toList());
        assertTrue(sources.stream().anyMatch(s -> s.getText().equals("class A {\n\tdef x\n}\n")));
        try (JarFile jar = new JarFile(jars(out).get(0).toFile())) {
            Attributes attributes = jar.getManifest().getMainAttributes();
            // All the checked files are indented with tabs, so the detected style is "tabs".
            assertEquals("Cli", attributes.getValue("Lst-Provenance"));
            assertEquals("1", attributes.getValue("Ast-Write-Version"));
            assertEquals("tabs", attributes.getValue("Style-Resources"));
        }
        String prometheus = Files.readString(metrics);
        assertTrue(prometheus.contains("jvm_memory_used_bytes{"), prometheus);
        // The metrics text must carry the command and process labels along with JVM memory gauges.
        assertTrue(prometheus.contains("command=\"build\"") && prometheus.contains("process=\"modjava\""), prometheus);

        Path first = jars(out).get(0);
        // An empty inclusion and no manifest give four sources: build.gradle, A.groovy,
        // Done.groovy and C.groovy, while B.java stays out.
        assertEquals(0, build(root, "", out).exitCode());
        assertEquals(2, jars(out).size());
        Path second = jars(out).stream().filter(jar -> !jar.equals(first)).findFirst().orElseThrow();
        assertEquals(4, read(second, dir.resolve("y")).size());
    }

    @Test
    void detectsSpacesAndTheirCount() throws Exception {
        Path root = Files.createDirectories(dir.resolve("repo"));
        Files.writeString(root.resolve("a.gradle"), "a {\n    b {\n        c\n    }\n}\n");
        Path out = dir.resolve("out");
        assertEquals(0, build(root, "", out).exitCode());
        try (JarFile jar = new JarFile(jars(out).get(0).toFile())) {
            assertEquals("spaces 4", jar.getManifest().getMainAttributes().getValue("Style-Resources"));
        }
    }

    @Test
    void badInclusionFailsBeforeAnythingIsParsed() throws Exception {
        Path root = Files.createDirectories(dir.resolve("repo"));
        Files.writeString(root.resolve("a.gradle"), "a\n");
        // "***" is passed raw instead of through the build helper, so Base64 decoding fails.
        ModJavaRunner.Outcome outcome = ModJavaRunner.run(dir.resolve("log"), "build", root.toString(), "***",
                "--output-dir", dir.resolve("out").toString());
        assertTrue(outcome.all().contains("failure Illegal base64 character"), outcome.all());
        // No step and no output directory show the failure happened before any parsing or output.
        assertFalse(outcome.messages().contains("step"));
        assertFalse(Files.exists(dir.resolve("out")));
    }
}
