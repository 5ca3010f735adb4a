/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;

import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

import lombok.Value;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.Marker;

/**
 * A file before and after a recipe run; null before means created, null after means deleted.
 */
@Value
public class Result {
    @Nullable
    SourceFile before;

    @Nullable
    SourceFile after;

    /**
     * A unified diff of the file printed before and after, with each marker printed by the given
     * printer where it stands (a marker marks the whole file, so at its start). Empty when the two
     * print the same.
     */
    public String diff(@Nullable Path relativeTo, PrintOutputCapture.MarkerPrinter markerPrinter) {
        SourceFile file = after == null ? before : after;
        Path path = relativeTo == null ? file.getSourcePath() : relativeTo.resolve(file.getSourcePath());
        List<String> beforeLines = print(before, markerPrinter);
        Patch<String> patch = DiffUtils.diff(beforeLines, print(after, markerPrinter));
        if (patch.getDeltas().isEmpty()) {
            return "";
        }
        String name = path.toString().replace('\\', '/');
        return String.join("\n", UnifiedDiffUtils.generateUnifiedDiff(
                before == null ? "/dev/null" : "a/" + name,
                after == null ? "/dev/null" : "b/" + name,
                beforeLines, patch, 3)) + "\n";
    }

    private static List<String> print(@Nullable SourceFile sourceFile, PrintOutputCapture.MarkerPrinter markerPrinter) {
        if (sourceFile == null) {
            return List.of();
        }
        Cursor cursor = new Cursor(null, sourceFile);
        UnaryOperator<String> commentWrapper = text -> "/*~~" + text + "~~>*/";
        StringBuilder out = new StringBuilder();
        for (Marker marker : sourceFile.getMarkers().getMarkers()) {
            out.append(markerPrinter.beforeSyntax(marker, cursor, commentWrapper));
        }
        out.append(sourceFile.getText());
        for (Marker marker : sourceFile.getMarkers().getMarkers()) {
            out.append(markerPrinter.afterSyntax(marker, cursor, commentWrapper));
        }
        return List.of(out.toString().split("\n", -1));
    }
}
