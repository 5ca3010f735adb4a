/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.internal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.dorlerio.DataTable;
import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;

public final class RecipeIntrospectionUtils {
    private RecipeIntrospectionUtils() {
    }

    public static DataTableDescriptor dataTableDescriptorFromDataTable(DataTable<?> dataTable) {
        List<ColumnDescriptor> columns = new ArrayList<>();
        for (Field field : dataTable.getType().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                columns.add(new ColumnDescriptor(field.getName()));
            }
        }
        return new DataTableDescriptor(dataTable.getName(), dataTable.getDisplayName(), columns);
    }
}
