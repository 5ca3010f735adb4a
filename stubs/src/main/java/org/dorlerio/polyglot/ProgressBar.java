/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.polyglot;

public interface ProgressBar {
    void setMax(int max);

    void step();

    void setExtraMessage(String extraMessage);

    void intermediateResult(String message);
}
