/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.java.marker;

import java.util.UUID;

import lombok.Value;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.Marker;

@Value
public class JavaProject implements Marker {
    UUID id;
    String projectName;

    @Nullable
    Publication publication;

    @Value
    public static class Publication {
        String groupId;
        String artifactId;
        String version;
    }
}
