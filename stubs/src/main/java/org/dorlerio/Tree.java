/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.util.UUID;

public interface Tree {
    static UUID randomId() {
        return UUID.randomUUID();
    }
}
