package io.moderne.recipe;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads recipes from their jars; what they share with mod-java comes from the parent, mod-java's loader.
 */
public class RecipeClassLoader extends URLClassLoader {
    public RecipeClassLoader(URL[] jars, ClassLoader parent) {
        super(jars, parent);
    }
}
