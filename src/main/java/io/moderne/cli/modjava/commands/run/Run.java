/*
 * Extracts an LST jar into a fragments directory, loads either the active recipe or a named
 * marketplace recipe with the -P options, validates it, and runs it through a RecipeScheduler over
 * a source set built from those fragments. Each stage is timed under the same metric name with its
 * own stage tag, while a Prometheus metrics writer runs for the whole command. Outside streaming
 * mode the results are written into the run directory as fix.patch, search.patch and one stored
 * table per non-empty data table. A throwable from the main try block is caught and its stack
 * trace written to run.log instead of propagating.
 */
package io.moderne.cli.modjava.commands.run;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.Icons;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.recipe.ActiveRecipe;
import io.moderne.cli.recipe.RecipeMarketplace;
import io.moderne.cli.recipe.RunnableRecipe;
import io.moderne.cli.recipe.StoredDataTable;
import io.moderne.recipe.RecipeClassLoader;
import io.moderne.serialization.ModerneLargeSourceSet;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.dorlerio.Cursor;
import org.dorlerio.DataTable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.PrintOutputCapture;
import org.dorlerio.Recipe;
import org.dorlerio.RecipeRun;
import org.dorlerio.RecipeScheduler;
import org.dorlerio.Result;
import org.dorlerio.Validated;
import org.dorlerio.internal.MetricsHelper;
import org.dorlerio.internal.RecipeIntrospectionUtils;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.SearchResult;
import org.dorlerio.maven.MavenExecutionContextView;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteException;

import picocli.CommandLine;

/**
 * Runs a recipe against an LST jar and writes the recipe properties, patches
 * and data tables into the run directory.
 */
@CommandLine.Command(name = "run")
@NoArgsConstructor
@AllArgsConstructor
public class Run extends ModJavaCommand {
    /**
     * Directory that receives the fragments, recipe.properties, patches, data tables and run.log.
     */
    @CommandLine.Parameters(index = "0")
    Path runDir;

    @CommandLine.Parameters(index = "1")
    Path lstJar;

    /**
     * Third positional argument; it is ORed with streaming when the marketplace recipe is loaded.
     */
    @CommandLine.Parameters(index = "2")
    boolean featureIndexRecipes;

    @CommandLine.Option(names = "--maven-settings")
    @Nullable
    Path mavenSettings;

    /**
     * Picocli makes this group required, and since groups are exclusive by default exactly one of
     * --active-recipe or --recipe must be given.
     */
    @CommandLine.ArgGroup(multiplicity = "1")
    RecipeRunInput recipeRunInput;

    static class RecipeRunInput {
        @CommandLine.Option(names = "--active-recipe")
        boolean activeRecipe;

        @CommandLine.Option(names = "--recipe")
        String recipe;
    }

    /**
     * Filled from repeated -P key=value arguments; it stays null when none are passed, which doRun
     * replaces with an empty map before use.
     */
    @CommandLine.Option(names = "-P")
    Map<String, Object> recipeOptions;

    @CommandLine.Option(names = "--streaming")
    boolean streaming;

    @SneakyThrows
    @Override
    public void doRun(ProgressBar progressBar) {
        // The writer is a try resource, so it is closed when the run ends, whether or not the run
        // succeeded.
        try (ScheduledMetricsWriter metricsWriter = new ScheduledPrometheusMeterRegistryWriter(
                metricsPath, CoreMetrics.registry(Tags.of("process", "modjava", "command", "run"), true))) {
            metricsWriter.start();

            if (recipeOptions == null) {
                recipeOptions = new HashMap<>();
            }

            progressBar.setExtraMessage("Extracting LST");
            // Extraction target, and later the fragment source for CliModerneLargeSourceSet.
            Path fragments = runDir.resolve("fragments");

            MetricsHelper.record("moderne.cli.run.stages", t -> {
                t.tag("stage", "extract LST");
                try {
                    ModerneLargeSourceSet.extract(
                            Collections.singletonList(lstJar.toFile()),
                            fragments.toFile(),
                            null
                    );
                } catch (IOException e) {
                    // Wrapped because the metrics lambda cannot throw a checked exception; the
                    // outer catch still records it in run.log.
                    throw new UncheckedIOException(e);
                }
            });

            RunnableRecipe runnableRecipe = MetricsHelper.record("moderne.cli.run.stages", t -> {
                        t.tag("stage", "load recipe");
                        // The boolean option selects the active recipe; otherwise the recipe named
                        // by --recipe is loaded, and streaming alone is enough to enable
                        // feature-index recipes.
                        if (recipeRunInput.activeRecipe) {
                            progressBar.setExtraMessage("Loading active recipe");
                            return ActiveRecipe.load().configure(recipeOptions);
                        } else {
                            progressBar.setExtraMessage("Loading recipe " + recipeRunInput.recipe);
                            return new RecipeMarketplace().setFeatureIndexRecipes(featureIndexRecipes || streaming)
                                    .load(recipeRunInput.recipe, recipeOptions);
                        }
                    }
            );
            Recipe recipe = runnableRecipe.getRecipe();

            RecipeClassLoader classLoader = runnableRecipe.getClassLoader();

            AtomicLong errorCount = new AtomicLong();
            // Every error the context reports increments this counter, which is read after the run
            // to decide whether to print the error warning.
            ExecutionContext ctx = new InMemoryExecutionContext(t -> errorCount.incrementAndGet());

            MetricsHelper.record("moderne.cli.run.stages", t -> {
                t.tag("stage", "validate recipe");
                progressBar.setExtraMessage("Validating recipe");
                List<Validated<Object>> validationResults = new ArrayList<>();
                recipe.validateAll(ctx, validationResults);
                // Flattens the failures of every Validated result into one list so each can be
                // reported individually.
                List<Validated.Invalid<Object>> failures = validationResults.stream().map(Validated::failures)
                        .flatMap(Collection::stream).collect(Collectors.toList());
                // Validation failures only produce warnings; the recipe still runs.
                if (!failures.isEmpty()) {
                    for (Validated.Invalid<Object> failure : failures) {
                        progressBar.intermediateResult(Icons.WARNING + " Recipe validation error in " + failure.getProperty() +
                                ": " + failure.getMessage());
                    }
                }
            });

            Properties recipeProperties = new Properties();

            // Values are stringified, so an option maxDepth given as 3 is stored as maxDepth=3.
            recipeOptions.forEach((k, v) -> recipeProperties.setProperty(k, v.toString()));

            // Set after the options, so an option with this key is overwritten by the recipe name.
            recipeProperties.setProperty("org.dorlerio.recipe", recipe.getName());
            try (OutputStream os = Files.newOutputStream(runDir.resolve("recipe.properties"))) {
                recipeProperties.store(os, "Generated by mod-java");
            }

            progressBar.setExtraMessage("Running recipe");

            // only using mirrors
            MavenSettings mavenSettings = Objects.requireNonNull(MavenSettings.parse(Parser.Input.fromString("<settings>\n    <mirrors>\n        <mirror>\n            <mirrorOf>http://mirror-source.example</mirrorOf>\n            <url>https://repo-cache.example/repository</url>\n            <id>moderne-remote-cache</id>\n        </mirror>\n    </mirrors>\n</settings>"), MavenExecutionContextView.view(new InMemoryExecutionContext(t -> {
                // A failure to parse the built-in mirror settings is rethrown instead of being
                // counted as a recipe error.
                throw RemoteException.builder("Failed to parse mirror configuration during recipe run").cause(t).build();
            }))));
            // Merges the user's settings file over the built-in mirror when --maven-settings is
            // given; otherwise it merges null.
            mavenSettings = mavenSettings.merge(this.mavenSettings == null ? null : MavenSettings.parse(this.mavenSettings, new InMemoryExecutionContext()));
            // Attaches the merged settings to the run context so dependency resolution during the
            // run uses them.
            MavenExecutionContextView.view(ctx).setMavenSettings(mavenSettings);

            CliModerneLargeSourceSet sourceSet = new CliModerneLargeSourceSet(classLoader, fragments, runDir, progressBar, ctx, recipe, streaming);

            RecipeScheduler scheduler = new RecipeScheduler();

            RecipeRun recipeRun = MetricsHelper.record("moderne.cli.run.stages", t -> {
                t.tags("stage", "visit sources");
                return scheduler.scheduleRun(recipe, sourceSet, ctx, 1, 1);
            });

            // In streaming mode none of the warnings, patches or data tables below are written
            // here.
            if (!streaming) {
                if (errorCount.get() > 0) {
                    progressBar.intermediateResult(
                            Icons.WARNING + " Found " + errorCount.get() + " errors while running the recipe. Look at org.dorlerio.table.SourcesFileErrors data table for more details.");
                }
                // Patch files are only created when the changeset has at least one result.
                if (recipeRun.getChangeset().size() > 0) {
                    MetricsHelper.record("moderne.cli.run.stages", t -> {
                        t.tag("stage", "results - writing patch");
                        progressBar.setExtraMessage("Writing results");
                        // If every result is search-only, each no-marker diff is blank, so
                        // fix.patch stays empty and is deleted in the finally block while
                        // search.patch is kept.
                        Path fixResults = runDir.resolve("fix.patch");
                        Path searchResults = runDir.resolve("search.patch");
                        try (BufferedWriter writerFix = Files.newBufferedWriter(fixResults);
                             BufferedWriter writerSearch = Files.newBufferedWriter(searchResults)
                        ) {
                            for (Result result : recipeRun.getChangeset().getAllResults()) {
                                // The fix patch is rendered without markers, while the search
                                // patch uses SearchResultMarkerPrinter so found locations show up
                                // in the diff.
                                String diffWithNoMarkers = result.diff(null, CliModerneLargeSourceSet.NO_MARKERS);
                                if (!StringUtils.isBlank(diffWithNoMarkers)) {
                                    writerFix.write(diffWithNoMarkers);
                                }
                                String diffWithMarkers = result.diff(null, new SearchResultMarkerPrinter());
                                if (!StringUtils.isBlank(diffWithMarkers)) {
                                    writerSearch.write(diffWithMarkers);
                                }
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        } finally {
                            // clean-up
                            if (fixResults.toFile().length() == 0) {
                                //noinspection ResultOfMethodCallIgnored
                                fixResults.toFile().delete();
                            }
                            // The same cleanup applies to search.patch when no result produced a
                            // marked diff.
                            if (searchResults.toFile().length() == 0) {
                                //noinspection ResultOfMethodCallIgnored
                                searchResults.toFile().delete();
                            }
                        }
                    });
                }


                MetricsHelper.record("moderne.cli.run.stages", t -> {
                    t.tag("stage", "results - writing data tables");
                    for (Map.Entry<DataTable<?>, List<?>> dataTableListEntry : recipeRun.getDataTables().entrySet()) {
                        // Tables with no rows are skipped, so only tables that received data
                        // appear in the run directory.
                        if (!dataTableListEntry.getValue().isEmpty()) {
                            new StoredDataTable(runDir, dataTableListEntry.getKey().getName())
                                    .store(RecipeIntrospectionUtils.dataTableDescriptorFromDataTable(dataTableListEntry.getKey()),
                                            dataTableListEntry.getValue());
                        }
                    }
                });
            }
        } catch (Throwable t) {
            // The stack trace of any failure in the stages above replaces normal output,
            // overwriting an existing run.log.
            try (PrintWriter writer = new PrintWriter(runDir.resolve("run.log").toFile());) {
                t.printStackTrace(writer);
            }
        }
    }

    /**
     * Used for search.patch so that search results appear as visible text in the printed source.
     */
    static class SearchResultMarkerPrinter implements PrintOutputCapture.MarkerPrinter {
        @Override
        public String beforeSyntax(Marker marker, Cursor cursor, UnaryOperator<String> commentWrapper) {
            if (marker instanceof SearchResult) {
                // A search result marker becomes its description wrapped in two delimiter
                // characters, placed before the marked syntax.
                return 'ヽ' + ((SearchResult) marker).getDescription() + 'ﾉ';
            }
            // Markers of any other type add no text.
            return "";
        }

        @Override
        public String afterSyntax(Marker marker, Cursor cursor, UnaryOperator<String> commentWrapper) {
            // Nothing is printed after marked syntax, so only the opening annotation appears.
            return "";
        }
    }
}
