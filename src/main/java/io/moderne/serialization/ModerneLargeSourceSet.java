package io.moderne.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.Changeset;
import org.dorlerio.LargeSourceSet;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.polyglot.ProgressBar;
import org.jspecify.annotations.Nullable;

/**
 * The source files of LST jars unpacked into a folder, read one at a time as a recipe visits them.
 * Results are kept, by source file, unless a subclass does otherwise with them.
 */
public class ModerneLargeSourceSet implements LargeSourceSet {
    /**
     * The folder of an LST jar that holds one entry a source file.
     */
    public static final String SOURCES = "sources/";
    public static final String CLI_VERSION = "Cli-Version";
    public static final String AST_WRITE_VERSION = "Ast-Write-Version";

    private final Path dir;
    private final ObjectMapper mapper;
    private final Map<Path, Result> results = new LinkedHashMap<>();

    public ModerneLargeSourceSet(Path dir, ClassLoader classLoader) {
        this.dir = dir;
        this.mapper = mapper(classLoader);
    }

    /**
     * The one mapper configuration that LST entries are written and read with; marker classes are
     * loaded through the class loader.
     */
    public static ObjectMapper mapper(ClassLoader classLoader) {
        return JsonMapper.builder()
                .addModule(new ParameterNamesModule())
                .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .typeFactory(TypeFactory.defaultInstance().withClassLoader(classLoader))
                .build();
    }

    /**
     * Unpacks each LST jar into a folder of its own under dir.
     */
    public static void extract(List<File> lstJars, File dir, @Nullable ProgressBar progressBar) throws IOException {
        for (File lstJar : lstJars) {
            Path target = dir.toPath().resolve(lstJar.getName().replaceAll("\\.jar$", ""));
            try (JarFile jar = new JarFile(lstJar)) {
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    JarEntry entry = entries.nextElement();
                    Path file = target.resolve(entry.getName());
                    if (!entry.isDirectory()) {
                        Files.createDirectories(file.getParent());
                        try (InputStream in = jar.getInputStream(entry)) {
                            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * The unpacked source file entries, in path order: the files of each jar's folder of sources.
     */
    public List<Path> sourceFileEntries() {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(file -> Files.isRegularFile(file) && isSourceFile(dir.relativize(file)))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Whether a file, relative to dir, lies in a jar folder's {@code sources/}.
     */
    private static boolean isSourceFile(Path relative) {
        return relative.getNameCount() > 2 && relative.getName(1).toString().equals(SOURCES.substring(0, SOURCES.length() - 1));
    }

    public SourceFile read(Path entry) {
        try {
            return mapper.readValue(entry.toFile(), SourceFile.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Hands each file, as the last edit left it, to this edit.
     */
    @Override
    public boolean edit(UnaryOperator<SourceFile> edit) {
        boolean changed = false;
        for (Path entry : sourceFileEntries()) {
            Result previous = results.get(entry);
            SourceFile before = previous == null ? read(entry) : previous.getBefore();
            SourceFile current = previous == null ? before : previous.getAfter();
            if (current == null) {
                continue;
            }
            SourceFile after = edit.apply(current);
            if (after != current) {
                changed = true;
                onResult(entry, new Result(before, after));
            }
        }
        return changed;
    }

    protected void onResult(Path entry, Result result) {
        results.put(entry, result);
    }

    @Override
    public Changeset getChangeset() {
        return new Changeset(new ArrayList<>(results.values()));
    }
}
