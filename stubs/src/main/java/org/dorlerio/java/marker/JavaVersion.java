/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.java.marker;

import java.util.UUID;

import lombok.Value;

import org.dorlerio.marker.Marker;

@Value
public class JavaVersion implements Marker {
    UUID id;
    String createdBy;
    String vmVendor;
    String sourceCompatibility;
    String targetCompatibility;
}
