package io.moderne.cli.a;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.utils.LogUtils;
import io.moderne.serialization.ModerneLargeSourceSet;

import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.dorlerio.SourceFile;
import org.dorlerio.polyglot.ProgressBar;

/**
 * The post-build pass over an LST jar: adds an index of its source files, so later readers find
 * files without reading every entry.
 */
@RequiredArgsConstructor
public class LstJarAfterburner {
    /**
     * The index entry; it lies outside {@code sources/}, so readers of source files skip it.
     */
    public static final String INDEX = "index.json";

    private final Path lstJar;

    /**
     * One source file of the index: its path, its kind (the file extension, empty when it has none)
     * and the jar entry that holds it.
     */
    private record IndexEntry(String path, String kind, String entry) {
    }

    /**
     * Reads every source file entry and rewrites the jar through a temporary file beside it, keeping
     * every other entry as it was and replacing an older index with the new one.
     */
    @SneakyThrows
    public void run(ProgressBar progressBar, Path buildLog) {
        ObjectMapper mapper = ModerneLargeSourceSet.mapper(getClass().getClassLoader());
        Path temp = Files.createTempFile(lstJar.toAbsolutePath().getParent(), lstJar.getFileName().toString(), ".tmp");
        List<IndexEntry> index = new ArrayList<>();
        try (JarFile jar = new JarFile(lstJar.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(temp))) {
            List<JarEntry> entries = Collections.list(jar.entries());
            progressBar.setMax((int) entries.stream().filter(LstJarAfterburner::isSourceFile).count());
            for (JarEntry entry : entries) {
                if (entry.getName().equals(INDEX)) {
                    continue;
                }
                byte[] bytes;
                try (InputStream in = jar.getInputStream(entry)) {
                    bytes = in.readAllBytes();
                }
                if (isSourceFile(entry)) {
                    String path = mapper.readValue(bytes, SourceFile.class).getSourcePath().toString().replace('\\', '/');
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    index.add(new IndexEntry(path, name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "", entry.getName()));
                    progressBar.step();
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(INDEX));
            out.write(mapper.writeValueAsBytes(index));
            out.closeEntry();
        }
        Files.move(temp, lstJar, StandardCopyOption.REPLACE_EXISTING);
        try (PrintWriter log = LogUtils.createLogWriter(buildLog)) {
            log.println("Afterburner indexed " + index.size() + " source files of " + lstJar);
        }
    }

    private static boolean isSourceFile(JarEntry entry) {
        return entry.getName().startsWith(ModerneLargeSourceSet.SOURCES) && !entry.isDirectory();
    }
}
