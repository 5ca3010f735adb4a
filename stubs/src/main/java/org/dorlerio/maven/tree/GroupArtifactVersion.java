/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.maven.tree;

import lombok.Value;

@Value
public class GroupArtifactVersion {
    String groupId;
    String artifactId;
    String version;

    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + version;
    }
}
