/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.config;

import java.util.List;

import lombok.Value;

@Value
public class DataTableDescriptor {
    String name;
    String displayName;
    List<ColumnDescriptor> columns;
}
