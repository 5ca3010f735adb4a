/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.marker;

import java.util.List;
import java.util.UUID;

import lombok.Value;
import lombok.With;

import org.dorlerio.internal.ListUtils;

@Value
@With
public class Markers {
    UUID id;
    List<Marker> markers;

    /**
     * Adds the marker unless one of its class is there already.
     */
    public Markers addIfAbsent(Marker marker) {
        for (Marker m : markers) {
            if (m.getClass().equals(marker.getClass())) {
                return this;
            }
        }
        return withMarkers(ListUtils.concatAll(markers, List.of(marker)));
    }
}
