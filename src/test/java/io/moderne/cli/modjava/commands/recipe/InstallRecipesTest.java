/*
 * Tests install-recipes against Maven-layout repositories built by RecipeJars, with the output
 * going to .moderne/cli under a redirected user home. It checks that the three sample recipes are
 * indexed by name and class, and that LATEST resolves through the metadata and replaces older
 * index lines. It also checks the failure with fix suggestions for a missing version, and a dated
 * snapshot taken from the local repository.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.modjava.ModJavaRunner;
import io.moderne.cli.modjava.RecipeJars;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class InstallRecipesTest {
    @TempDir
    Path dir;

    @BeforeEach
    void home() {
        System.setProperty("user.home", dir.toString());
    }

    ModJavaRunner.Outcome install(String version, String jobId, String... more) throws Exception {
        // The repository goes in as a file: URI, which is why the log shows "Downloading file:".
        return ModJavaRunner.run(dir.resolve("log"), Stream.concat(Stream.of("install-recipes", "--repository",
                dir.resolve("repo").toUri().toString(), "--job-id", jobId, "--group-id", "org.example", "--artifact-id", "recipes",
                "--version", version, "--output-dir", dir.resolve(".moderne/cli").toString()), Stream.of(more)).toArray(String[]::new));
    }

    @Test
    void installsTheRecipesIntoTheIndex() throws Exception {
        RecipeJars.repository(dir.resolve("repo"), "1.0.0");
        ModJavaRunner.Outcome outcome = install("1.0.0", "j");
        assertTrue(outcome.messages().contains("result Found 3 recipes"), outcome.all());
        String index = Files.readString(dir.resolve(".moderne/cli/recipe.index"));
        for (String name : List.of("ReplaceText", "FindText", "Fail")) {
            // Each recipe is a nested class of SampleRecipes, so its class name uses the $
            // separator.
            assertTrue(index.contains("{\"name\":\"org.example." + name + "\",\"className\":\"org.example.recipes.SampleRecipes$" + name), index);
        }
        assertTrue(Files.readString(dir.resolve("log")).contains("Downloading file:"));
    }

    @Test
    void latestIsReadFromTheMetadataAndReplacesOlderEntries() throws Exception {
        RecipeJars.repository(dir.resolve("repo"), "1.0.0", "2.0.0");
        install("1.0.0", "a");
        // "LATEST" is resolved through maven-metadata.xml, whose latest is the last version
        // passed, 2.0.0.
        ModJavaRunner.Outcome outcome = install("LATEST", "b");
        assertTrue(outcome.messages().contains("result Selected version 2.0.0"), outcome.all());
        List<String> index = Files.readAllLines(dir.resolve(".moderne/cli/recipe.index"));
        // Three lines are the three recipes of 2.0.0; the 1.0.0 lines from job a were replaced,
        // not kept, which would have made six.
        assertEquals(3, index.size());
        assertTrue(index.stream().allMatch(l -> l.contains("\"version\":\"2.0.0\"") && l.contains("\"jobId\":\"b\"")), index.toString());
    }

    @Test
    void missingArtifactFailsWithSuggestions() throws Exception {
        RecipeJars.repository(dir.resolve("repo"), "1.0.0");
        String all = install("9.9.9", "j").all();
        assertTrue(all.contains("failure Could not find recipe artifact org.example:recipes:9.9.9"), all);
        assertTrue(all.contains("fix: Examine the recipe installation log") && all.contains("fix: Retry the recipe installation"), all);
    }

    @Test
    void datedSnapshotFromTheLocalRepository() throws Exception {
        // Built under .m2/repository in the redirected home; --repository points at dir/repo,
        // which this test never creates.
        Path folder = RecipeJars.repository(dir.resolve(".m2/repository"), "1.0.0-SNAPSHOT").resolve("org/example/recipes/1.0.0-SNAPSHOT");
        // Renamed to the timestamped file name that the --dated-snapshot-version option refers to.
        Files.move(folder.resolve("recipes-1.0.0-SNAPSHOT.jar"), folder.resolve("recipes-1.0.0-20240102.030405-1.jar"));
        String all = install("1.0.0-SNAPSHOT", "j", "--dated-snapshot-version", "1.0.0-20240102.030405-1", "--include-default-repositories").all();
        // No "Selected" message, because the version was given exactly rather than resolved.
        assertTrue(all.contains("result Found 3 recipes") && !all.contains("Selected"), all);
    }
}
