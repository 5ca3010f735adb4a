/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.marker;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Extra information attached to a source file; serialized with its class name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
public interface Marker {
}
