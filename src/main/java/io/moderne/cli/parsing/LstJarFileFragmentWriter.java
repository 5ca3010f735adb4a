/*
 * Serializes a stream of parsed source files into a new jar, along with a manifest describing how
 * it was produced. write pulls each file through Autodetections.sourceFiles(), so indentation is
 * detected while the entries are written. Only after that loop has drained the stream does it read
 * styles() into the manifest; reading them earlier would miss files not yet consumed. The three
 * constructor fields go into the manifest of every fragment this writer produces.
 */
package io.moderne.cli.parsing;

import com.fasterxml.jackson.databind.ObjectWriter;

import io.moderne.serialization.ModerneLargeSourceSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import lombok.RequiredArgsConstructor;

import org.dorlerio.SourceFile;
import org.dorlerio.marker.LstProvenance;

/**
 * Writes LST fragment jars: one entry a source file under {@code sources/}, serialized as
 * {@link ModerneLargeSourceSet} reads it back, and a manifest with the versions, the provenance
 * and the detected styles.
 */
@RequiredArgsConstructor
public class LstJarFileFragmentWriter {
    private final String cliVersion;
    private final String astWriteVersion;
    private final LstProvenance.Type provenance;

    /**
     * Writes a new fragment into outputDir and returns it; each call writes a jar of its own name.
     */
    public Path write(Autodetections autodetections, Path rootDir, Path outputDir) throws IOException {
        // The folder is created before the output stream is opened, so a missing folder cannot
        // make the open fail; an existing folder is left as it is.
        Files.createDirectories(outputDir);
        // A random UUID in the name keeps repeated writes into the same folder from replacing one
        // another.
        Path fragment = outputDir.resolve("fragment-" + UUID.randomUUID() + ".jar");
        ObjectWriter writer = ModerneLargeSourceSet.mapper(getClass().getClassLoader()).writer();
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(fragment))) {
            for (Iterator<? extends SourceFile> it = autodetections.sourceFiles().iterator(); it.hasNext(); ) {
                SourceFile sourceFile = it.next();
                // The entry name is sources/ plus the source path with backslashes turned into
                // forward slashes, plus .json; for example src\Main.java becomes
                // sources/src/Main.java.json. Two files with the same source path would give one
                // entry name twice, which the zip stream rejects with an exception.
                jar.putNextEntry(new ZipEntry(ModerneLargeSourceSet.SOURCES + sourceFile.getSourcePath().toString().replace('\\', '/') + ".json"));
                jar.write(writer.writeValueAsBytes(sourceFile));
                jar.closeEntry();
            }
            // The manifest is built after the entries because the detected styles are only
            // complete once every source file has passed through the stream.
            Manifest manifest = new Manifest();
            Attributes attributes = manifest.getMainAttributes();
            attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            attributes.putValue(ModerneLargeSourceSet.CLI_VERSION, cliVersion);
            attributes.putValue(ModerneLargeSourceSet.AST_WRITE_VERSION, astWriteVersion);
            attributes.putValue("Lst-Provenance", provenance.name());
            // Stored absolute and normalized, so a relative root such as ./repo is recorded as a
            // full path rather than one that depends on the working directory.
            attributes.putValue("Root-Dir", rootDir.toAbsolutePath().normalize().toString());
            // One attribute per kind that had indented lines, for example Style-Java with value
            // spaces 4; an enabled kind with no indented lines gets no attribute.
            autodetections.styles().forEach((kind, style) -> attributes.putValue("Style-" + kind, style));
            jar.putNextEntry(new ZipEntry(JarFile.MANIFEST_NAME));
            manifest.write(jar);
            jar.closeEntry();
        }
        return fragment;
    }
}
