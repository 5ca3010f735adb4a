/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.util.function.UnaryOperator;

import org.dorlerio.marker.Marker;

public final class PrintOutputCapture {
    private PrintOutputCapture() {
    }

    /**
     * Says what each marker of a printed file adds before and after the syntax it marks.
     */
    public interface MarkerPrinter {
        String beforeSyntax(Marker marker, Cursor cursor, UnaryOperator<String> commentWrapper);

        String afterSyntax(Marker marker, Cursor cursor, UnaryOperator<String> commentWrapper);
    }
}
