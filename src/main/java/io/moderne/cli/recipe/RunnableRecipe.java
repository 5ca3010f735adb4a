/*
 * A configured recipe kept together with the loader its class came from.
 */
package io.moderne.cli.recipe;

import io.moderne.recipe.RecipeClassLoader;

import lombok.Value;

import org.dorlerio.Recipe;

@Value
public class RunnableRecipe {
    Recipe recipe;
    RecipeClassLoader classLoader;
}
