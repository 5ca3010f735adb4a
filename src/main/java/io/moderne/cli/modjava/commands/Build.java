/*
 * Picocli "build" subcommand that parses Groovy and Gradle sources under a root directory into LST
 * fragments in the output directory. The file-inclusion rules arrive Base64-encoded as the second
 * positional argument. Any further arguments are manifest files, and the paths they list are
 * excluded from parsing. Prometheus metrics are written on a schedule while parsing and writing
 * run, and the writer is closed when doRun finishes or throws.
 */
package io.moderne.cli.modjava.commands;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.Manifest;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.ModJavaBuildFilter;
import io.moderne.cli.config.Versions;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.dorlerio.SourceFile;
import org.dorlerio.gradle.GradleParser;
import org.dorlerio.groovy.GroovyParser;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.polyglot.OmniParser;
import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

@NoArgsConstructor
@AllArgsConstructor
@CommandLine.Command(
        name = "build")
public class Build extends ModJavaCommand {
    @CommandLine.Parameters(index = "0")
    Path rootDir;

    @CommandLine.Parameters(index = "1")
    String inclusionEncoded;

    /**
     * Defaults to empty, so a call with no manifests excludes nothing.
     */
    @CommandLine.Parameters(index = "2..*")
    List<Path> manifests = Collections.emptyList();

    @CommandLine.Option(names = "--output-dir", required = true)
    Path outputDir;

    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        try (ScheduledMetricsWriter writer = new ScheduledPrometheusMeterRegistryWriter(
                metricsPath,
                CoreMetrics.registry(Tags.of("process", "modjava", "command", "build"), true))) {

            writer.start();

            // Whatever value the parser passes to onParse becomes the progress bar's maximum.
            OmniParser parser = OmniParser.builder(
                    GroovyParser.builder().build(),
                    GradleParser.builder().build()
                )
                .exclusions(manifestPaths())
                .onParse(progressBar::setMax)
                .build();

            // The decoded bytes become text in the platform default charset before FileInclusion
            // interprets them.
            FileInclusion inclusion = new FileInclusion(new String(Base64.getDecoder().decode(inclusionEncoded)));

            // Only files that ModJavaBuildFilter accepts for these inclusion rules are parsed, and
            // the resulting stream is consumed by the fragment writer below.
            Stream<SourceFile> sourceFiles = parser.parse(
                    new ModJavaBuildFilter().accepted(parser, inclusion, rootDir),
                    rootDir,
                    ProgressExecutionContext.build(progressBar));

            new LstJarFileFragmentWriter(
                    Versions.getCliVersion(), Versions.getAstWriteVersion(),
                    LstProvenance.Type.Cli)
                    .write(new Autodetections(sourceFiles).enableResources(),
                            rootDir,
                            outputDir);
        }
    }

    /**
     * Reads every manifest file and turns each line into one excluded path through
     * Manifest.fromBuildToolManifest, so a manifest with three lines adds three exclusions.
     */
    private List<Path> manifestPaths() {
        try {
            List<Path> result = new ArrayList<>();
            for (Path manifest : manifests) {
                Files.readAllLines(manifest).forEach(line -> result.add(
                        Manifest.fromBuildToolManifest(line).getPath()));
            }
            return result;
        } catch (IOException e) {
            // An unreadable manifest stops the whole build, because the I/O error is rethrown
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
