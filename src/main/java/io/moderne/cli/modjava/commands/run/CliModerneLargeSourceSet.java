/*
 * Extends the library's large source set so a recipe run reports progress and can write its output
 * to disk as it goes. edit sizes the progress bar from the source file entries and steps it once
 * per visited file. Afterwards, in streaming mode, it stores every data table found in the
 * execution context under runDir. onResult either defers to the superclass or appends each
 * result's diffs to the patch files. The streaming flag, fixed at construction, chooses between
 * these behaviours.
 */
package io.moderne.cli.modjava.commands.run;

import io.moderne.cli.recipe.StoredDataTable;
import io.moderne.recipe.RecipeClassLoader;
import io.moderne.serialization.ModerneLargeSourceSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.dorlerio.Cursor;
import org.dorlerio.DataTable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.PrintOutputCapture;
import org.dorlerio.Recipe;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.RecipeIntrospectionUtils;
import org.dorlerio.marker.Marker;
import org.dorlerio.polyglot.ProgressBar;

/**
 * The source set that {@link Run} runs a recipe over, stepping the progress bar a file. When
 * streaming, it keeps no results: each result's diffs are appended to fix.patch and search.patch
 * as it comes, and the data tables are stored once the files are visited.
 */
public class CliModerneLargeSourceSet extends ModerneLargeSourceSet {
    /**
     * This prints nothing for any marker, so fix.patch shows only the code change, without search
     * markers.
     */
    static final PrintOutputCapture.MarkerPrinter NO_MARKERS = new PrintOutputCapture.MarkerPrinter() {
        @Override
        public String beforeSyntax(Marker marker, Cursor cursor, UnaryOperator<String> commentWrapper) {
            return "";
        }

        @Override
        public String afterSyntax(Marker marker, Cursor cursor, UnaryOperator<String> commentWrapper) {
            return "";
        }
    };

    private final Path runDir;
    private final ProgressBar progressBar;
    private final ExecutionContext ctx;
    private final Recipe recipe;
    private final boolean streaming;

    public CliModerneLargeSourceSet(RecipeClassLoader classLoader, Path fragments, Path runDir, ProgressBar progressBar,
                                    ExecutionContext ctx, Recipe recipe, boolean streaming) {
        super(fragments, classLoader);
        this.runDir = runDir;
        this.progressBar = progressBar;
        this.ctx = ctx;
        this.recipe = recipe;
        this.streaming = streaming;
    }

    @Override
    public boolean edit(UnaryOperator<SourceFile> edit) {
        // The maximum is set before visiting starts so the bar can show a fraction from the first
        // step.
        progressBar.setMax(sourceFileEntries().size());
        progressBar.setExtraMessage("Running " + recipe.getName());
        // The step comes after the recipe's edit, so a file counts once the recipe is done with
        // it, whether or not it changed.
        boolean changed = super.edit(sourceFile -> {
            SourceFile after = edit.apply(sourceFile);
            progressBar.step();
            return after;
        });
        // Tables are stored only after super.edit returns, when every file has been visited. An
        // exception during the edit skips storing them.
        if (streaming) {
            for (Map.Entry<DataTable<?>, List<?>> table : DataTable.rows(ctx).entrySet()) {
                // Each table is stored as its own StoredDataTable under runDir, named after the
                // table, with its descriptor taken by introspection.
                new StoredDataTable(runDir, table.getKey().getName())
                        .store(RecipeIntrospectionUtils.dataTableDescriptorFromDataTable(table.getKey()), table.getValue());
            }
        }
        return changed;
    }

    @Override
    protected void onResult(Path entry, Result result) {
        // Without streaming, the superclass keeps the result as usual.
        if (!streaming) {
            super.onResult(entry, result);
            return;
        }
        // Both patches come from the same result. search.patch uses Run's marker printer so that
        // search hits appear in it.
        append(runDir.resolve("fix.patch"), result.diff(null, NO_MARKERS));
        append(runDir.resolve("search.patch"), result.diff(null, new Run.SearchResultMarkerPrinter()));
    }

    private static void append(Path patch, String diff) {
        // A blank diff is skipped, so a result that yields nothing for one printer adds nothing to
        // that patch.
        if (!diff.isBlank()) {
            try {
                // CREATE makes the file on the first diff, and APPEND keeps everything already
                // written.
                Files.writeString(patch, diff, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
