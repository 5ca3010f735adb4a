/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.dorlerio.table.SourcesFileErrors;

public class RecipeScheduler {
    /**
     * Runs the recipe over every file, cycle after cycle, until a cycle past minCycles changes
     * nothing or maxCycles is reached. A recipe that throws on a file leaves that file as it was;
     * the error goes to the context's error handler and into the SourcesFileErrors data table.
     */
    public RecipeRun scheduleRun(Recipe recipe, LargeSourceSet sourceSet, ExecutionContext ctx, int maxCycles, int minCycles) {
        SourcesFileErrors errors = new SourcesFileErrors();
        for (int cycle = 1; cycle <= maxCycles; cycle++) {
            boolean changed = sourceSet.edit(before -> {
                try {
                    return recipe.visit(before, ctx);
                } catch (Throwable t) {
                    ctx.getOnError().accept(t);
                    StringWriter stackTrace = new StringWriter();
                    t.printStackTrace(new PrintWriter(stackTrace));
                    errors.insertRow(ctx, new SourcesFileErrors.Row(before.getSourcePath().toString(),
                            recipe.getName(), stackTrace.toString()));
                    return before;
                }
            });
            if (!changed && cycle >= minCycles) {
                break;
            }
        }
        return new RecipeRun(sourceSet.getChangeset(), DataTable.rows(ctx));
    }
}
