/*
 * Pairs a downloaded jar with the coordinates it was resolved from, and finds its recipe classes
 * the first time they are asked for. The lazy getter runs findRecipes once per instance and caches
 * the list, which RecipeMarketplace.install reads to build index entries.
 */
package io.moderne.cli.recipe;

import io.moderne.recipe.RecipeClassLoader;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.dorlerio.Recipe;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.jspecify.annotations.Nullable;

/**
 * A downloaded recipe jar; its recipes are the concrete Recipe classes among its classes.
 */
@RequiredArgsConstructor
public class InstallableRecipeJar {
    @Getter
    private final ResolvedGroupArtifactVersion recipeGav;

    @Getter
    private final Path jar;

    /**
     * The parent of the loader of the jar's classes; mod-java's own loader when null.
     */
    private final @Nullable ClassLoader parent;

    @Getter(lazy = true)
    private final List<Class<? extends Recipe>> recipes = findRecipes();

    @SneakyThrows
    private List<Class<? extends Recipe>> findRecipes() {
        RecipeClassLoader loader = new RecipeClassLoader(new URL[]{jar.toUri().toURL()},
                parent == null ? InstallableRecipeJar.class.getClassLoader() : parent);
        List<Class<? extends Recipe>> found = new ArrayList<>();
        try (JarFile jarFile = new JarFile(jar.toFile())) {
            for (JarEntry entry : Collections.list(jarFile.entries())) {
                String name = entry.getName();
                // module-info.class is skipped because it describes a module and is not a loadable
                // class.
                if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                    // Turns the entry path into a binary name, so com/x/Foo.class becomes
                    // com.x.Foo and com/x/Foo$Bar.class becomes com.x.Foo$Bar; initialize false
                    // loads the class without running its static initializers.
                    Class<?> c = Class.forName(name.substring(0, name.length() - ".class".length()).replace('/', '.'), false, loader);
                    // Abstract classes cannot be instantiated by install, so they are left out;
                    // interfaces carry the abstract modifier and drop out the same way.
                    if (Recipe.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers())) {
                        found.add(c.asSubclass(Recipe.class));
                    }
                }
            }
        }
        return found;
    }
}
