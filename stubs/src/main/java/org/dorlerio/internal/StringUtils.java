/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.internal;

import org.dorlerio.internal.lang.Nullable;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(@Nullable String s) {
        return s == null || s.isBlank();
    }
}
