/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.marker;

/**
 * What produced an LST.
 */
public final class LstProvenance {
    private LstProvenance() {
    }

    public enum Type {
        Cli
    }
}
