/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Rows that a recipe collects during a run; the columns are the declared fields of the row type.
 * Rows are kept in the execution context until the run ends.
 */
@Getter
@RequiredArgsConstructor
public class DataTable<Row> {
    private static final String ROWS = "org.dorlerio.dataTables";

    private final Class<Row> type;
    private final String name;
    private final String displayName;

    public synchronized void insertRow(ExecutionContext ctx, Row row) {
        Map<DataTable<?>, List<Object>> tables = ctx.computeMessageIfAbsent(ROWS, k -> new LinkedHashMap<>());
        tables.computeIfAbsent(this, t -> new ArrayList<>()).add(row);
    }

    /**
     * Every table that got rows in this context, with its rows.
     */
    public static Map<DataTable<?>, List<?>> rows(ExecutionContext ctx) {
        Map<DataTable<?>, List<?>> tables = ctx.getMessage(ROWS);
        return tables == null ? Map.of() : tables;
    }
}
