package io.moderne.recipe;

import java.net.URL;
import java.net.URLClassLoader;

public class RecipeClassLoader extends URLClassLoader {
    public RecipeClassLoader(URL[] jars, ClassLoader parent) {
        super(jars, parent);
    }
}
