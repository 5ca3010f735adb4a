package io.moderne.cli.recipe;

import java.util.List;

import org.dorlerio.Recipe;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

public class InstallableRecipeJar {
    public ResolvedGroupArtifactVersion getRecipeGav() {
        throw new UnsupportedOperationException("not yet");
    }

    public List<Class<? extends Recipe>> getRecipes() {
        throw new UnsupportedOperationException("not yet");
    }
}
