/*
 * Lists every finished recipe deployment from a Moderne tenant over GraphQL and installs the
 * recipes of each listed artifact into a shared output directory. doRun opens the build log for
 * appending, runs the query, maps each result to coordinates, sorts them and passes the list to
 * syncArtifacts. That method runs one InstallRecipes command per artifact under an indented
 * progress bar, sharing the build log, output directory and repository options. A failure on one
 * artifact is collected so the remaining artifacts still run, and the first failure is rethrown at
 * the end.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.Icons;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.modjava.ArtifactRepositoryOptions;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteException;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

@Command(name = "moderne-sync")
@SuppressWarnings("DataFlowIssue")
@AllArgsConstructor
@NoArgsConstructor
public class ModerneSync extends ModJavaCommand {

    @Mixin
    ArtifactRepositoryOptions repository;

    /**
     * Host, API host, authorization header value and the API skip-SSL flag together build the
     * Tenant for the GraphQL request, while SSL handling for artifact resolution comes from the
     * repository mixin.
     */
    @Option(names = "--host")
    URL host;

    @Option(names = "--api-host")
    URL apiHost;

    @Option(names = "--moderne-authorization-header-value")
    String authorizationHeaderValue;

    @Option(names = "--api-skip-ssl", defaultValue = "false")
    boolean skipSsl;

    @Option(names = "--output-dir", required = true)
    Path outputDir;

    /**
     * Should default recipe repositories
     * be used to resolve recipe artifacts?
     */
    @Option(names = "--include-default-repositories")
    boolean isIncludeDefaultRepositories;

    @SneakyThrows
    @Override
    public void doRun(ProgressBar progressBar) {
        // CREATE with APPEND keeps earlier log content, and the same buildLog path is later handed
        // to each nested InstallRecipes.
        try (Writer logWriter = Files.newBufferedWriter(buildLog, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
             PrintWriter out = new PrintWriter(logWriter)) {
            progressBar.intermediateResult(Ansi.ansi()
                    .render("@|bold > %s|@\n", "Listing recipe artifacts from Moderne")
                    .toString());
            out.format("Syncing recipes from Moderne at %s\n", host);

            //language=graphql
            GraphqlRequest listComponents = new GraphqlRequest(
                    """
                            query {
                              recipeDeployments(state: FINISHED) {
                                artifact {
                                  groupId
                                  artifactId
                                  version
                                  datedSnapshotVersion
                                }
                              }
                            }""",
                    "",
                    new Tenant(host, apiHost, authorizationHeaderValue, skipSsl)
            );

            // Each deployment is a map whose artifact entry is itself a map of strings; the cast
            // is unchecked, and the repository slot stays null.
            List<ResolvedGroupArtifactVersion> componentList = listComponents.responseValues(deployment -> {
                Map<String, String> artifact = (Map<String, String>) deployment.get("artifact");
                return new ResolvedGroupArtifactVersion(
                        null,
                        artifact.get("groupId"),
                        artifact.get("artifactId"),
                        artifact.get("version"),
                        artifact.get("datedSnapshotVersion"));
            });
            out.format("Loaded %d recipe artifacts\n", componentList.size());

            // Every repository is null here, so the order comes from group, then artifact, then
            // version compared as text, which puts 1.10.0 before 1.9.0.
            componentList.sort(Comparator.comparing(ResolvedGroupArtifactVersion::getRepository, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ResolvedGroupArtifactVersion::getGroupId)
                    .thenComparing(ResolvedGroupArtifactVersion::getArtifactId)
                    .thenComparing(ResolvedGroupArtifactVersion::getVersion));

            progressBar.intermediateResult(String.format("Moderne has %d recipe artifacts\n", componentList.size()));

            progressBar.intermediateResult(Ansi.ansi()
                    .render("@|bold > %s|@\n", "Installing recipes from artifacts")
                    .toString());
            syncArtifacts(progressBar, componentList);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void syncArtifacts(ProgressBar progressBar, List<ResolvedGroupArtifactVersion> componentList) {
        // Wrapping the outer bar lets per-artifact messages be indented beneath the artifact line.
        IndentProgressBar task = new IndentProgressBar(progressBar);

        int total = componentList.size();
        // The maximum counts every listed artifact, including the NuGet ones skipped below.
        task.setMax(total);

        // A LinkedHashMap keeps insertion order, so the first failure encountered is the one
        // rethrown at the end.
        Map<ResolvedGroupArtifactVersion, RemoteException> errors = new LinkedHashMap<>();
        for (ResolvedGroupArtifactVersion gav : componentList) {
            // NuGet artifacts are skipped
            if (gav.getGroupId().equalsIgnoreCase("org.dorlerio.nuget")) {
                continue;
            }

            task.intermediateResult(String.format("%s %s:%s:%s", Icons.STEP,
                    gav.getGroupId(), gav.getArtifactId(), gav.getVersion()));
            task.indent();
            // Arguments follow the field order of InstallRecipes, and every artifact gets job id
            // sync and the same output directory.
            InstallRecipes installRecipes = new InstallRecipes(repository, "sync",
                    gav.getGroupId(), gav.getArtifactId(), gav.getVersion(), gav.getDatedSnapshotVersion(),
                    outputDir, isIncludeDefaultRepositories);
            // The constructor does not take buildLog, so it is assigned afterwards to send nested
            // resolution logs into this command's log.
            installRecipes.buildLog = buildLog;
            try {
                // Passing the indented task makes nested progress messages appear one level deeper
                // than the artifact line.
                installRecipes.doRun(task);
            } catch (RemoteException e) {
                errors.put(gav, e);
                task.intermediateResult(String.format("%s Failed to sync artifact: %s", Icons.FAILURE, e.getMessage()));
            }
            // Unindent runs after both success and a caught failure, so the next artifact starts
            // at the outer level.
            task.unindent();
            progressBar.step();
        }
        if (!errors.isEmpty()) {
            RemoteException e = errors.values().iterator().next();
            // The rethrown exception keeps the first failure's message and fix suggestions, and
            // partialSuccess is true when total exceeds the failure count; for example, 5 listed
            // with 2 failures gives true, while 5 of 5 failing gives false, and skipped NuGet
            // artifacts count as non-failures.
            throw RemoteException.builder(e.getMessage())
                    .cause(e)
                    .fixSuggestions(e.getFixSuggestions())
                    .partialSuccess(total > errors.size())
                    .build();
        }
    }
}
