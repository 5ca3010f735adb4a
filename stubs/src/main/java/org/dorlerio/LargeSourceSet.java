/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.util.function.UnaryOperator;

/**
 * The source files that a recipe runs over, handed to the edit one at a time.
 */
public interface LargeSourceSet {
    /**
     * Returns whether any file changed.
     */
    boolean edit(UnaryOperator<SourceFile> edit);

    Changeset getChangeset();
}
