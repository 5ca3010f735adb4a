/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.maven.tree;

import lombok.Value;

import org.dorlerio.internal.lang.Nullable;

/**
 * An artifact version as found in a repository; a snapshot has a dated version too.
 */
@Value
public class ResolvedGroupArtifactVersion {
    @Nullable
    String repository;

    String groupId;
    String artifactId;
    String version;

    @Nullable
    String datedSnapshotVersion;

    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + (datedSnapshotVersion == null ? version : datedSnapshotVersion);
    }
}
