/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.java.marker;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import lombok.Value;

import org.dorlerio.Tree;
import org.dorlerio.java.internal.JavaTypeCache;
import org.dorlerio.marker.Marker;

/**
 * The source set a Java file belongs to and the classpath it compiles against.
 */
@Value
public class JavaSourceSet implements Marker {
    UUID id;
    String name;
    List<Path> classpath;

    public static JavaSourceSet build(String sourceSetName, List<Path> classpath) {
        return new JavaSourceSet(Tree.randomId(), sourceSetName, classpath);
    }

    /**
     * The type cache and the full type information flag choose which classpath types a real
     * parser would list; the stand-in lists none, so both give the same source set.
     */
    public static JavaSourceSet build(String sourceSetName, List<Path> classpath, JavaTypeCache typeCache, boolean fullTypeInformation) {
        return build(sourceSetName, classpath);
    }
}
