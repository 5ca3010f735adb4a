/*
 * Three recipes for the run tests: ReplaceText rewrites text, FindText counts and marks matches
 * and fills a data table, and Fail throws on every file. Their string fields are options set with
 * -P.
 */
package org.example.recipes;

import org.dorlerio.DataTable;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.marker.SearchResult;

public class SampleRecipes {
    public static class ReplaceText extends Recipe {
        String find;
        String replace;

        @Override
        public String getName() {
            return "org.example.ReplaceText";
        }

        @Override
        public SourceFile visit(SourceFile file, ExecutionContext ctx) {
            // Returning the same instance when find is absent keeps the file out of the diff.
            return file.getText().contains(find) ? file.withText(file.getText().replace(find, replace)) : file;
        }
    }

    public static class FindText extends Recipe {
        String text;
        /**
         * Final, so it is a data table and not an option.
         */
        final DataTable<Match> matches = new DataTable<>(Match.class, "org.example.table.Matches", "Matches");

        public record Match(String sourcePath, int occurrences) {
        }

        @Override
        public String getName() {
            return "org.example.FindText";
        }

        @Override
        public SourceFile visit(SourceFile file, ExecutionContext ctx) {
            // Limit -1 keeps trailing empty pieces, so pieces minus one counts matches: "hello
            // world\nhello again\n" split on "hello" gives three pieces, so two matches.
            int occurrences = file.getText().split(java.util.regex.Pattern.quote(text), -1).length - 1;
            if (occurrences == 0) {
                return file;
            }
            matches.insertRow(ctx, new Match(file.getSourcePath().toString(), occurrences));
            return file.withMarkers(file.getMarkers().addIfAbsent(new SearchResult(Tree.randomId(), "found " + text)));
        }
    }

    public static class Fail extends Recipe {
        @Override
        public String getName() {
            return "org.example.Fail";
        }

        @Override
        public SourceFile visit(SourceFile file, ExecutionContext ctx) {
            // The scheduler catches this for each file, keeps the file unchanged, and records the
            // stack trace as an error row.
            throw new IllegalStateException("Fail fails on " + file.getSourcePath());
        }
    }
}
