/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.nio.file.Path;

import lombok.Value;
import lombok.With;

import org.dorlerio.marker.Markers;

/**
 * The one kind of parsed file: its path relative to the root it was parsed from, its text and its
 * markers.
 */
@Value
@With
public class SourceFile implements Tree {
    @JsonSerialize(using = ToStringSerializer.class)
    Path sourcePath;

    String text;

    Markers markers;
}
