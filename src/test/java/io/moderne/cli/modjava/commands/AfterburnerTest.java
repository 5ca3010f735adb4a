/*
 * Tests the afterburner command on a fragment jar made by the build command from one Gradle file
 * and one Groovy file. The command is run twice, and the second run must still report two files.
 * The jar must gain only an index.json that lists each source's path, kind and entry, must keep
 * every other entry byte for byte, and must still be readable. A file that is not a jar must
 * produce a failure message and be left unchanged.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.modjava.ModJavaRunner;
import io.moderne.serialization.ModerneLargeSourceSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AfterburnerTest {
    @Test
    void indexesAFragmentKeepingItsEntries(@TempDir Path dir) throws Exception {
        Path root = Files.createDirectories(dir.resolve("root/src"));
        Files.writeString(dir.resolve("root/build.gradle"), "plugins {}\n");
        Files.writeString(root.resolve("A.groovy"), "class A {}\n");
        Path log = dir.resolve("log");
        // With an empty inclusion argument, both files end up in the fragment, as the index check
        // below shows.
        ModJavaRunner.run(log, "build", dir.resolve("root").toString(), "", "--output-dir", dir.resolve("out").toString());
        Path jar;
        // One build leaves exactly one jar in the output directory, so findFirst picks it.
        try (var jars = Files.list(dir.resolve("out"))) {
            jar = jars.findFirst().orElseThrow();
        }
        // Snapshot taken before any afterburner run, so the later comparison shows that
        // afterburner only adds index.json.
        Map<String, String> before = entries(jar);

        ModJavaRunner.run(log, "afterburner", jar.toString());
        // The assertions use the second run, which proves that re-indexing an indexed jar still
        // reports two files. Because entries() rejects duplicate names, it also proves that
        // index.json is not added twice.
        ModJavaRunner.Outcome again = ModJavaRunner.run(log, "afterburner", jar.toString());
        // One "max" message with the file count, then one "step" per indexed file.
        assertEquals(List.of("max 2", "step", "step"), again.messages());
        assertTrue(Files.readString(log).contains("indexed 2 source files of " + jar));

        Map<String, String> after = entries(jar);
        // remove both returns the index text and takes it out of the map, so the remaining entries
        // can be compared with the snapshot.
        String index = after.remove("index.json");
        assertEquals(before, after);
        // Compared as sets, so the order of index entries does not matter; each entry name is
        // "sources/" plus the source path plus ".json".
        assertEquals(Set.of(
                        Map.of("path", "build.gradle", "kind", "gradle", "entry", "sources/build.gradle.json"),
                        Map.of("path", "src/A.groovy", "kind", "groovy", "entry", "sources/src/A.groovy.json")),
                new HashSet<>(ModerneLargeSourceSet.mapper(getClass().getClassLoader()).readValue(index, List.class)));

        // Extracting and reading back shows the rewritten jar is still a valid fragment with both
        // sources.
        ModerneLargeSourceSet.extract(List.of(jar.toFile()), dir.resolve("x").toFile(), null);
        ModerneLargeSourceSet sources = new ModerneLargeSourceSet(dir.resolve("x"), getClass().getClassLoader());
        assertEquals(List.of("build.gradle", "src/A.groovy"), sources.sourceFileEntries().stream()
                .map(entry -> sources.read(entry).getSourcePath().toString()).sorted().toList());
    }

    @Test
    void notAJarFailsAndStaysAsItWas(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(Files.createDirectories(dir.resolve("out")).resolve("lst.jar"), "no jar");
        ModJavaRunner.Outcome outcome = ModJavaRunner.run(dir.resolve("log"), "afterburner", file.toString());
        assertTrue(outcome.all().startsWith("failure "), outcome.all());
        // The text is unchanged, so the failed run neither truncated nor rewrote the file.
        assertEquals("no jar", Files.readString(file));
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so string equality between two maps means
     * byte equality. assertNull fails if two entries share a name.
     */
    private static Map<String, String> entries(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Map<String, String> entries = new HashMap<>();
            for (JarEntry entry : Collections.list(file.entries())) {
                assertNull(entries.put(entry.getName(), new String(file.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1)));
            }
            return entries;
        }
    }
}
