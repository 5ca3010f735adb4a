/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.internal;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    public static <T> List<T> concatAll(List<T> ls, List<? extends T> t) {
        List<T> all = new ArrayList<>(ls);
        all.addAll(t);
        return all;
    }
}
