/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.marker;

import java.util.UUID;

import lombok.Value;

@Value
public class BuildTool implements Marker {
    UUID id;
    Type type;
    String version;

    public enum Type {
        Bazel
    }
}
