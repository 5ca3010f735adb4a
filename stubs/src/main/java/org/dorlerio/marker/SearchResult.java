/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.marker;

import java.util.UUID;

import lombok.Value;

import org.dorlerio.internal.lang.Nullable;

/**
 * Marks what a search recipe found.
 */
@Value
public class SearchResult implements Marker {
    UUID id;

    @Nullable
    String description;
}
