/*
 * Compiles the SampleRecipes source from the test resources with the system Java compiler, using
 * the test classpath. It then packs the same class files into one jar per requested version under
 * org/example/recipes, and writes a maven-metadata.xml that lists those versions.
 */
package io.moderne.cli.modjava;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * Compiles the sample recipes and puts them into a Maven-layout repository as org.example:recipes.
 */
public final class RecipeJars {
    private RecipeJars() {
    }

    /**
     * One jar per version; maven-metadata.xml names the last version latest and release.
     */
    public static Path repository(Path repo, String... versions) throws Exception {
        // Compiled classes go into one fresh temporary directory, and every version's jar is built
        // from it.
        Path classes = Files.createTempDirectory("recipes");
        // Going from a URI to a Path requires the resource to sit on the file system, for example
        // test resources in a build directory, not inside a jar.
        Path source = Path.of(RecipeJars.class.getResource("/recipes/org/example/recipes/SampleRecipes.java").toURI());
        // Null streams make the compiler use the process's standard streams; a nonzero return
        // means compilation errors.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), source.toString()) != 0) {
            throw new IllegalStateException("The sample recipes do not compile");
        }
        Path artifact = repo.resolve("org/example/recipes");
        StringBuilder listed = new StringBuilder();
        for (String version : versions) {
            // For example, version 1.0.0 produces
            // repo/org/example/recipes/1.0.0/recipes-1.0.0.jar.
            Path jar = Files.createDirectories(artifact.resolve(version)).resolve("recipes-" + version + ".jar");
            // Only the compiled class files are written; the jar gets no manifest.
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    // Jar entry names need '/' separators, so backslashes from a Windows relative
                    // path are converted.
                    out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                    out.write(Files.readAllBytes(file));
                }
            }
            listed.append("<version>").append(version).append("</version>");
        }
        // versions must not be empty, since index -1 would throw. The last argument becomes latest
        // and release whatever its value, so ("1.0.0", "2.0.0") names 2.0.0.
        String last = versions[versions.length - 1];
        Files.writeString(artifact.resolve("maven-metadata.xml"), "<metadata><groupId>org.example</groupId><artifactId>recipes</artifactId>" +
                "<versioning><latest>" + last + "</latest><release>" + last + "</release><versions>" + listed + "</versions></versioning></metadata>");
        return repo;
    }
}
