/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.table;

import org.dorlerio.DataTable;

/**
 * The files on which a recipe threw, with the error.
 */
public class SourcesFileErrors extends DataTable<SourcesFileErrors.Row> {
    public SourcesFileErrors() {
        super(Row.class, "org.dorlerio.table.SourcesFileErrors", "Source files that had errors");
    }

    public record Row(String sourcePath, String recipe, String stackTrace) {
    }
}
