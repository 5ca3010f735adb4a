/*
 * Names the recipe last made active and builds it on demand: load reads the name from the
 * configuration folder, and configure hands it with options to a new RecipeMarketplace.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

/**
 * The recipe whose name is in ~/.moderne/cli/active.recipe.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class ActiveRecipe {
    private final String name;

    @SneakyThrows
    public static ActiveRecipe load() {
        Path file = ConfigurationDirectory.dotModerne().resolve("active.recipe");
        if (!Files.exists(file)) {
            throw new IllegalStateException("No active recipe is set: " + file + " does not exist");
        }
        // Trimmed so a trailing newline in the file does not become part of the looked-up name.
        return new ActiveRecipe(Files.readString(file).trim());
    }

    public RunnableRecipe configure(Map<String, Object> options) {
        // A fresh marketplace with feature index recipes off, so the name must be in the index.
        return new RecipeMarketplace().load(name, options);
    }
}
