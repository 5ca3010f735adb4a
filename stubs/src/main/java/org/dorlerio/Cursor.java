/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import lombok.Value;

import org.dorlerio.internal.lang.Nullable;

/**
 * Where a printer stands in the tree being printed.
 */
@Value
public class Cursor {
    @Nullable
    Cursor parent;

    Object value;
}
