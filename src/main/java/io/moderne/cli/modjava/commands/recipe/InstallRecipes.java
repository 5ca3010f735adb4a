/*
 * Resolves one recipe artifact from group, artifact and version options, reports what was found on
 * the progress bar, and installs its recipes into a recipe.index file under the output directory.
 * doRun builds the coordinates and passes them, with the repository options and a log writer, to
 * RecipeResolver. It then hands the resulting jar to RecipeMarketplace.install. Any failure is
 * rethrown as a RemoteException that points at the build log, and ModerneSync also runs this
 * command directly through the all-arguments constructor.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.Links;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.modjava.ArtifactRepositoryOptions;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.recipe.InstallableRecipeJar;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.recipe.RecipeResolver;
import io.moderne.cli.utils.LogUtils;

import java.io.PrintWriter;
import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteException;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

@Command(name = "install-recipes")
@SuppressWarnings({"ResultOfMethodCallIgnored", "DataFlowIssue", "OptionalUsedAsFieldOrParameterType"})
@AllArgsConstructor
@NoArgsConstructor
public class InstallRecipes extends ModJavaCommand {

    // Field order defines the Lombok all-arguments constructor that ModerneSync calls
    // positionally, so reordering these fields changes which value lands in which option.
    @Mixin
    ArtifactRepositoryOptions repository;

    @Option(names = "--job-id", required = true)
    String jobId;

    @Option(names = "--group-id", required = true)
    String groupId;

    @Option(names = "--artifact-id", required = true)
    String artifactId;

    @Option(names = "--version", required = true)
    String version;

    // Optional; when set, it replaces version in the coordinates sent to the resolver, and a
    // resolved version equal to either one counts as the requested version.
    @SuppressWarnings("NotNullFieldNotInitialized")
    @Option(names = "--dated-snapshot-version")
    @Nullable
    String datedSnapshotVersion;

    @Option(names = "--output-dir", required = true)
    Path outputDir;

    /**
     * Should default recipe repositories
     * be used to resolve recipe artifacts?
     */
    @Option(names = "--include-default-repositories")
    boolean isIncludeDefaultRepositories;

    @Override
    public void doRun(ProgressBar progressBar) {
        // The repository slot is left null; only the group, the artifact and both version forms
        // are carried.
        ResolvedGroupArtifactVersion gav = new ResolvedGroupArtifactVersion(
                null, groupId, artifactId, version, datedSnapshotVersion);

        try {
            try (PrintWriter logWriter = LogUtils.createLogWriter(buildLog)) {
                // The resolver receives the dated snapshot version when it is present and the
                // plain version otherwise, and the progress callback ignores its argument and
                // shows the requested coordinates.
                InstallableRecipeJar jar = RecipeResolver.resolve(
                        new GroupArtifactVersion(
                                gav.getGroupId(),
                                gav.getArtifactId(),
                                gav.getDatedSnapshotVersion() == null ? gav.getVersion() : gav.getDatedSnapshotVersion()
                        ),
                        repository.toArtifactRepository(),
                        logWriter,
                        repository.isSkipSsl(),
                        isIncludeDefaultRepositories,
                        new RecipeMarketplace(),
                        it -> progressBar.setExtraMessage(gav.toString()),
                        null);

                // Report the resolved version when it differs from the requested one
                if (!jar.getRecipeGav().getVersion().equals(gav.getVersion()) &&
                        !jar.getRecipeGav().getVersion().equals(gav.getDatedSnapshotVersion())) {
                    progressBar.intermediateResult(String.format("Selected version %s", jar.getRecipeGav().getVersion()));
                }

                // The count comes from the resolved jar's recipe list before installation runs.
                progressBar.intermediateResult(String.format("Found %d recipes", jar.getRecipes().size()));
                // The index is written as recipe.index under outputDir with the given job id;
                // ModerneSync passes the same directory for every artifact, so all of them target
                // one index path.
                new RecipeMarketplace().install(jar, jobId, outputDir.resolve("recipe.index"));
            }
        } catch (Throwable t) {
            // Catching Throwable turns resolution failures, install failures and log-writer close
            // failures alike into a RemoteException, which ModerneSync catches per artifact so it
            // can continue with the rest.
            throw RemoteException.builder(t.getMessage())
                    .cause(t)
                    .fixSuggestions(
                            "Examine the recipe installation log at " + Links.link(buildLog, ConfigurationDirectory.dotModerne()),
                            "Retry the recipe installation in case of a transient network error"
                    )
                    .build();
        }
    }
}
