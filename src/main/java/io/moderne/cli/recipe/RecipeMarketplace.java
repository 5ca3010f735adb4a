package io.moderne.cli.recipe;

import java.nio.file.Path;
import java.util.Map;

public class RecipeMarketplace {
    public void install(InstallableRecipeJar jar, String jobId, Path index) {
        throw new UnsupportedOperationException("not yet");
    }

    public RecipeMarketplace setFeatureIndexRecipes(boolean featureIndexRecipes) {
        return this;
    }

    public RunnableRecipe load(String recipeName, Map<String, Object> options) {
        throw new UnsupportedOperationException("not yet");
    }
}
