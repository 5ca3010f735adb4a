/*
 * Keeps the index of installed recipes and turns a name from it into a configured instance.
 * install instantiates each recipe class of a jar to learn its recipe name, then rewrites the
 * given index file as a whole. load always reads recipe.index in the configuration folder, loads
 * the class through a new RecipeClassLoader and fills option fields reflectively. The index is
 * read in full on every call, and nothing is cached between calls.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.recipe.RecipeClassLoader;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.dorlerio.Recipe;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.jspecify.annotations.Nullable;

/**
 * The installed recipes: their jars under ~/.moderne/cli/recipes and an index of them, one JSON object a line.
 */
public class RecipeMarketplace {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Off by default; only load reads it.
     */
    private boolean featureIndexRecipes;

    /**
     * Where RecipeResolver keeps the downloaded jars, in Maven layout.
     */
    public Path getJarDirectory() {
        return ConfigurationDirectory.dotModerne().resolve("recipes");
    }

    /**
     * Writes the jar's recipes into the index, replacing older entries of recipes with the same names.
     */
    @SneakyThrows
    public void install(InstallableRecipeJar jar, String jobId, Path index) {
        ResolvedGroupArtifactVersion gav = jar.getRecipeGav();
        List<Entry> entries = new ArrayList<>();
        for (Class<? extends Recipe> recipe : jar.getRecipes()) {
            // Each recipe class needs a no-argument constructor; its instance supplies the recipe
            // name that keys the index, while className keeps the Java class name that load later
            // passes to loadClass.
            entries.add(new Entry(recipe.getDeclaredConstructor().newInstance().getName(), recipe.getName(),
                    jar.getJar().toAbsolutePath().toString(), gav.getGroupId(), gav.getArtifactId(), gav.getVersion(),
                    gav.getDatedSnapshotVersion(), jobId));
        }
        // Older lines whose name is among these are dropped: with a jar giving A and B and an
        // index holding A and C, the new index is C, then A and B from this jar.
        Set<String> names = entries.stream().map(Entry::name).collect(Collectors.toSet());
        List<String> lines = new ArrayList<>();
        // Lines that survive keep their order ahead of the new ones; read throws on a line holding
        // a field Entry lacks, since a default ObjectMapper fails on unknown properties.
        for (Entry entry : read(index)) {
            if (!names.contains(entry.name())) {
                lines.add(MAPPER.writeValueAsString(entry));
            }
        }
        // If two classes of this jar share a recipe name, both get lines, and load then takes the
        // first.
        for (Entry entry : entries) {
            lines.add(MAPPER.writeValueAsString(entry));
        }
        // toAbsolutePath comes first because a bare file name such as recipe.index has a null
        // parent.
        Files.createDirectories(index.toAbsolutePath().getParent());
        // With no open options, Files.write creates or truncates, so the index is replaced whole.
        Files.write(index, lines);
    }

    /**
     * With feature index recipes, a recipe that is not in the index is also looked for among the Recipe classes
     * that ship with mod-java, by class name.
     */
    public RecipeMarketplace setFeatureIndexRecipes(boolean featureIndexRecipes) {
        this.featureIndexRecipes = featureIndexRecipes;
        return this;
    }

    /**
     * Loads the recipe from ~/.moderne/cli/recipe.index and sets its options (its non-static, non-final fields)
     * from the map, converting each value to the field's type.
     */
    @SneakyThrows
    public RunnableRecipe load(String recipeName, Map<String, Object> options) {
        // If the index holds a name twice, the earlier line wins.
        Entry entry = read(ConfigurationDirectory.dotModerne().resolve("recipe.index")).stream()
                .filter(e -> e.name().equals(recipeName)).findFirst().orElse(null);
        RecipeClassLoader loader;
        Class<?> recipeClass;
        if (entry != null) {
            // A new loader on each call, with mod-java's loader as parent, so the recipe class
            // resolves mod-java's own types through that parent.
            loader = new RecipeClassLoader(new URL[]{Path.of(entry.jar()).toUri().toURL()}, RecipeMarketplace.class.getClassLoader());
            recipeClass = loader.loadClass(entry.className());
        } else if (featureIndexRecipes && isShippedRecipe(recipeName)) {
            // The loader has no URLs, so every class comes from the parent; recipeName is used
            // here as a class name, not as the recipe name in the index.
            loader = new RecipeClassLoader(new URL[0], RecipeMarketplace.class.getClassLoader());
            recipeClass = loader.loadClass(recipeName);
        } else {
            throw new IllegalArgumentException("Recipe " + recipeName + " is not installed");
        }
        // The instance is built before options are applied, so any option not given keeps the
        // field's default value.
        Recipe recipe = (Recipe) recipeClass.getDeclaredConstructor().newInstance();
        for (Field field : recipeClass.getDeclaredFields()) {
            // Only fields declared on the class itself are set, not inherited ones, and option
            // keys with no matching field are ignored.
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) &&
                options.containsKey(field.getName())) {
                field.setAccessible(true);
                // The conversion follows the field's generic type, so the string "3" becomes 3 for
                // an int field and a JSON-like list becomes a List<String>; a null value stays
                // null, which field.set rejects for a primitive field.
                field.set(recipe, MAPPER.convertValue(options.get(field.getName()), MAPPER.constructType(field.getGenericType())));
            }
        }
        return new RunnableRecipe(recipe, loader);
    }

    /**
     * Because initialize is false, this checks that the class exists and is a concrete Recipe
     * without running its static initializers; a missing class gives false instead of an
     * exception.
     */
    private static boolean isShippedRecipe(String className) {
        try {
            Class<?> c = Class.forName(className, false, RecipeMarketplace.class.getClassLoader());
            return Recipe.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers());
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SneakyThrows
    private static List<Entry> read(Path index) {
        List<Entry> entries = new ArrayList<>();
        // A missing index reads as empty, so the first install creates it.
        if (Files.exists(index)) {
            for (String line : Files.readAllLines(index)) {
                entries.add(MAPPER.readValue(line, Entry.class));
            }
        }
        return entries;
    }

    /**
     * One index line: name is the recipe's own name, className what load passes to loadClass, and
     * jar the absolute path of the downloaded jar.
     */
    record Entry(String name, String className, String jar, String groupId, String artifactId, String version,
                 @Nullable String datedSnapshotVersion, String jobId) {
    }
}
