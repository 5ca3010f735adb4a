/*
 * Runs the run command over a small built source set with the sample recipes and checks the files
 * it writes. One @BeforeAll builds two .gradle files into an LST jar and installs the recipe
 * artifact under a temporary home, and all tests share both. Each test gets its own run directory,
 * where the patches, recipe properties, data tables and logs land.
 */
package io.moderne.cli.modjava.commands.run;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.modjava.ModJavaRunner;
import io.moderne.cli.modjava.RecipeJars;
import io.moderne.cli.recipe.StoredDataTable;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RunTest {
    @TempDir
    static Path dir;
    static Path lstJar;

    @TempDir
    Path runDir;

    @BeforeAll
    static void buildAndInstall() throws Exception {
        // Set first so that dotModerne, used below for the install and later for active.recipe,
        // resolves under the temporary home.
        System.setProperty("user.home", dir.resolve("home").toString());
        Path root = Files.createDirectories(dir.resolve("repo"));
        Files.writeString(root.resolve("a.gradle"), "hello world\nhello again\n");
        Files.writeString(root.resolve("b.gradle"), "bye\n");
        assertEquals(0, ModJavaRunner.run(dir.resolve("log"), "build", root.toString(), "", "--output-dir", dir.resolve("lst").toString()).exitCode());
        try (Stream<Path> jars = Files.list(dir.resolve("lst"))) {
            // Takes the first file listed in the lst directory as the jar that every run reads.
            lstJar = jars.findFirst().orElseThrow();
        }
        ModJavaRunner.run(dir.resolve("log"), "install-recipes", "--repository", RecipeJars.repository(dir.resolve("maven"), "1.0.0").toUri().toString(),
                "--job-id", "test", "--group-id", "org.example", "--artifact-id", "recipes", "--version", "1.0.0",
                "--output-dir", ConfigurationDirectory.dotModerne().toString());
    }

    private ModJavaRunner.Outcome run(String... args) throws Exception {
        // Prepends the fixed command, run directory, jar and flag, so each test passes only recipe
        // and option arguments.
        return ModJavaRunner.run(runDir.resolve("log"), Stream.concat(Stream.of("run", runDir.toString(), lstJar.toString(), "false"),
                Stream.of(args)).toArray(String[]::new));
    }

    @Test
    void textChangeWritesFixPatchAndProperties() throws Exception {
        run("--recipe", "org.example.ReplaceText", "-P", "find=hello", "-P", "replace=howdy", "--metrics", runDir.resolve("m").toString());
        String fix = Files.readString(runDir.resolve("fix.patch"));
        // Both lines of a.gradle change in one hunk. b.gradle has no "hello", so ReplaceText
        // returns it unchanged and it gets no diff.
        assertTrue(fix.contains("--- a/a.gradle\n+++ b/a.gradle\n") && fix.contains("-hello world\n-hello again\n+howdy world\n+howdy again\n"), fix);
        assertFalse(fix.contains("b.gradle"));
        String properties = Files.readString(runDir.resolve("recipe.properties"));
        // The properties file records both the options given and the recipe name.
        assertTrue(properties.contains("find=hello") && properties.contains("org.dorlerio.recipe=org.example.ReplaceText"), properties);
        assertTrue(Files.readString(runDir.resolve("m")).contains("moderne_cli_run_stages_seconds_count{"));
    }

    @Test
    void searchWritesSearchPatchAndDataTable() throws Exception {
        run("--recipe", "org.example.FindText", "-P", "text=hello");
        assertSearchResults();
    }

    @Test
    void activeRecipeStreams() throws Exception {
        // With --active-recipe the recipe name is taken from this file instead of from --recipe.
        Files.writeString(ConfigurationDirectory.dotModerne().resolve("active.recipe"), "org.example.FindText\n");
        run("--active-recipe", "--streaming", "-P", "text=hello");
        assertSearchResults();
    }

    private void assertSearchResults() throws Exception {
        String search = Files.readString(runDir.resolve("search.patch"));
        // The search marker marks the whole file, so its printed text goes before the first line,
        // and the unchanged second line follows as context.
        assertTrue(search.contains("-hello world\n+ヽfound helloﾉhello world\n hello again\n"), search);
        assertFalse(Files.exists(runDir.resolve("fix.patch")));
        // Exactly one row: a.gradle holds "hello" twice, and b.gradle, with none, adds no row.
        assertEquals(List.of(Map.of("sourcePath", "a.gradle", "occurrences", 2)),
                new StoredDataTable(runDir, "org.example.table.Matches").getRowData());
    }

    @Test
    void errorsAreReported() throws Exception {
        run("--recipe", "org.example.Nope");
        // An unknown recipe name must at least show up in the run log.
        assertTrue(Files.readString(runDir.resolve("run.log")).contains("org.example.Nope"));

        ModJavaRunner.Outcome failing = run("--recipe", "org.example.Fail");
        // Fail throws on each of the two files. Each error is caught per file and stored as a row
        // of the errors table.
        assertTrue(failing.all().contains("Found 2 errors while running the recipe"), failing.all());
        List<Map<String, Object>> errors = new StoredDataTable(runDir, "org.dorlerio.table.SourcesFileErrors").getRowData();
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).get("stackTrace").toString().contains("Fail fails on a.gradle"));

        ModJavaRunner.Outcome invalid = run("--recipe", "org.example.ReplaceText", "-P", "find=bye");
        // The replace option is left null. A non-final option without @Nullable that is null is
        // reported as required.
        assertTrue(invalid.all().contains("Recipe validation error in replace: is required"), invalid.all());
    }
}
