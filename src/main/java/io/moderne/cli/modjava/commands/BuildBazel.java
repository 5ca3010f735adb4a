/*
 * Runs a Bazel build with an aspect that emits compilation_info.json files, then parses the
 * sources and resources those files list into LSTs and writes them to an output directory. doRun
 * copies the aspect into rootDir/.moderne, queries Java and Kotlin library targets, and hands each
 * one to processTarget. Its finally block removes the copied aspect even on failure. processTarget
 * builds the target, reads every compilation info file through readCompilationInfo, which also
 * logs to buildLog, and chains lazily parsed, marker-tagged source files into one stream for the
 * LST writer. Every Bazel invocation goes through bazelShell.
 */
package io.moderne.cli.modjava.commands;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.ExecShell;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;
import io.moderne.cli.modjava.commands.bazel.CompilationInfo;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.FileUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.internal.JavaTypeCache;
import org.dorlerio.java.marker.JavaProject;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.marker.JavaVersion;
import org.dorlerio.marker.BuildTool;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.marker.Markers;
import org.dorlerio.polyglot.OmniParser;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.tree.ParsingExecutionContextView;

import picocli.CommandLine;

/**
 * Builds and annotates a Bazel project using an Aspect.
 */
@NoArgsConstructor
@AllArgsConstructor
@CommandLine.Command(name = "build-bazel")
public class BuildBazel extends ModJavaCommand {

    /**
     * Shared by every readCompilationInfo call to deserialize the aspect's JSON into
     * CompilationInfo.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Passed to each parse call alongside the source paths.
     */
    @CommandLine.Parameters(index = "0")
    Path repositoryRoot;

    /**
     * Bazel working directory; the aspect copy, the bazel-<dir name> output link and the source
     * paths from compilation info are all resolved against it.
     */
    @CommandLine.Parameters(index = "1")
    Path rootDir;

    /**
     * Inserted twice into the query string, so it must be a valid Bazel query expression on its
     * own.
     */
    @CommandLine.Parameters(index = "2")
    String targetExpression;

    /**
     * Destination directory handed to the LST jar writer.
     */
    @CommandLine.Option(names = "--output-dir", required = true)
    Path outputDir;

    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        // Aspects must be defined in .bzl files in the main repository (or vendored into it).
        Path aspectsResource = ConfigurationDirectory.getClasspathResource("aspects.bzl");
        // The build refers to the aspect as //:.moderne/aspects.bzl, a label in the root package,
        // so the copy must live under rootDir.
        Path moderneDir = rootDir.resolve(".moderne");
        FileUtils.createDirectoriesIfNotExists(moderneDir);

        Path aspectsFile = moderneDir.resolve("aspects.bzl");
        try {
            try {
                // REPLACE_EXISTING keeps a copy left behind by an earlier run from making the copy
                // fail.
                Files.copy(aspectsResource, aspectsFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to copy the Bazel aspects file to disk.", e);
            }

            // Runs a `bazel info` invocation before the query.
            bazelShell().params("info").run();

            // The query returns the union of java_library and kt_jvm_library targets, one label
            // per line, and each label is built separately.
            for (String target : bazelShell().params("query",
                            String.format("kind(\"java_library\", %s) union kind(\"kt_jvm_library\", %s)", targetExpression, targetExpression))
                    .readString().split("\n")) {
                // Skips progress and informational lines that can show up in the captured query
                // output.
                if (target.startsWith("Loading: ") || target.startsWith("INFO:")) {
                    continue;
                }
                processTarget(progressBar, target);
            }
        } finally {
            // This runs whether or not a build threw, so the aspect copy is always removed.
            Files.deleteIfExists(aspectsFile);
            // if this is the only file in the .moderne directory then delete that as well
            if (moderneDir.toFile().listFiles().length == 0) {
                // Reached only when the directory is empty, so any other content already in
                // .moderne stays untouched.
                Files.delete(moderneDir);
            }
        }
    }

    @SneakyThrows
    private void processTarget(ProgressBar progressBar, String target) {
        // --aspects applies info_aspect from the copied file, and "+jsons" adds the aspect's JSON
        // output group to the default outputs.
        ExecShell bazelExecShell = bazelShell()
                .params("build", target)
                .arg("--aspects", "//:.moderne/aspects.bzl%info_aspect")
                .arg("--experimental_show_artifacts")
                .arg("--experimental_check_output_files")
                .arg("--output_groups", "+default,+jsons");

        int status = bazelExecShell.run();
        if (status != 0) {
            // A failing build aborts the whole run, and the remaining targets are never processed.
            throw new RuntimeException(
                    "Bazel process (" + bazelExecShell + ") in " + rootDir + " returned exit code " + status
            );
        }

        // Find all compilation information files in the project
        Path bazelOut = rootDir.resolve("bazel-" + rootDir.toFile().getName()).resolve("bazel-out");

        // Links are followed because bazel-<name> is a link into Bazel's output base; for rootDir
        // /w/app the walk starts at /w/app/bazel-app/bazel-out.
        try (Stream<Path> compilationInfos = Files.walk(bazelOut, FileVisitOption.FOLLOW_LINKS)
                .filter(Files::isRegularFile)
                .filter(path -> path.toString().endsWith("compilation_info.json"))
        ) {
            // Streams are only concatenated here, so nothing is parsed until the writer consumes
            // acc.
            Stream<SourceFile> acc = Stream.empty();
            boolean hasJava = false;
            boolean hasKotlin = false;
            // Collecting first means every JSON file is read and logged before any parser is
            // built.
            for (CompilationInfo info : compilationInfos.map(this::readCompilationInfo).collect(Collectors.toList())) {
                if (info.isJava() || info.isKotlin()) {
                    // A new cache for each compilation info, shared by its Java parser and its
                    // JavaSourceSet marker.
                    JavaTypeCache typeCache = new JavaTypeCache();
                    OmniParser parser = OmniParser.builder(
                            OmniParser.defaultResourceParsers(),
                            JavaParser.fromJavaVersion()
                                    .classpath(info.getCompilationClasspath())
                                    .typeCache(typeCache)
                                    .build())
                            .onParse(progressBar::setMax)
                            .build();

                    ParsingExecutionContextView ctx = ProgressExecutionContext.build(progressBar);
                    // Sources and resources share one execution context and are parsed relative to
                    // repositoryRoot.
                    Stream<SourceFile> compilationUnits = Stream.concat(
                            parser.parse(
                                    info.getProjectSources(rootDir),
                                    repositoryRoot,
                                    ctx),
                            parser.parse(
                                    info.getProjectResources(rootDir),
                                    repositoryRoot,
                                    ctx));
                    Stream<SourceFile> javaCus = compilationUnits.map(cu -> {
                                boolean fullTypeInformation = false;

                                // addIfAbsent leaves markers a parser already attached in place;
                                // when info has no -source option, for example, the JavaVersion
                                // source level becomes "17".
                                cu = cu.withMarkers(cu.getMarkers()
                                        .addIfAbsent(new JavaVersion(Tree.randomId(), System.getProperty("java.specification.version", ""),
                                                System.getProperty("java.vm.vendor", ""),
                                                Optional.ofNullable(info.getJavaOptions("-source")).orElse("17"),
                                                Optional.ofNullable(info.getJavaOptions("-target")).orElse("17")))
                                        .addIfAbsent(new BuildTool(Tree.randomId(), BuildTool.Type.Bazel, "unknown"))
                                        .addIfAbsent(new JavaProject(Tree.randomId(), info.getOriginatingRule(), null))
                                );
                                // Only Java infos get a JavaSourceSet, and it is built with
                                // fullTypeInformation set to false.
                                if (info.isJava()) {
                                    // Can't be null in the java_library, kt_jvm_library use case
                                    cu = cu.withMarkers(cu.getMarkers().addIfAbsent(
                                            JavaSourceSet.build(Objects.requireNonNull(info.getKind()), info.getCompilationClasspath(), typeCache, fullTypeInformation)
                                    ));
                                }
                                return cu;
                            });
                    acc = Stream.concat(acc, javaCus);
                    // These flags record which languages appeared across all infos, so that
                    // autodetection enables only those languages.
                    if (info.isJava()) {
                        hasJava = true;
                    }

                    if (info.isKotlin()) {
                        hasKotlin = true;
                    }
                }
            }

            // The warning is suppressed because Autodetections wraps the stream and is never
            // closed here.
            @SuppressWarnings("resource")
            Autodetections autodetections = new Autodetections(acc).enableResources();
            if (hasJava) {
                autodetections.enableJava();
            }
            if (hasKotlin) {
                autodetections.enableKotlin();
            }
            // Writing pulls the whole lazy stream, so parsing and marker tagging actually happen
            // inside this call.
            new LstJarFileFragmentWriter(Versions.getCliVersion(),
                    Versions.getAstWriteVersion(),
                    LstProvenance.Type.Cli)
                    .write(autodetections, rootDir, outputDir);
        }
    }

    private ExecShell bazelShell() {
        // A bazelisk file in rootDir selects bazelisk as the command; otherwise bazel is used, and
        // in both cases output goes to buildLog.
        return new ExecShell(Files.exists(rootDir.resolve("bazelisk")) ? "bazelisk" : "bazel", rootDir, buildLog)
                .tool("Bazel");
    }

    @SneakyThrows
    CompilationInfo readCompilationInfo(Path compilationInfo) {
        // The log is opened in append mode, so each call adds to the build log instead of
        // overwriting it.
        try (FileWriter writer = new FileWriter(buildLog.toFile(), true)) {
            writer.write("Reading compilation info from " + compilationInfo + "\n");
            CompilationInfo c = objectMapper.readValue(compilationInfo.toFile(), CompilationInfo.class);
            // Missing srcs counts as zero, while the classpath is dereferenced directly.
            int sourceCount = c.getSrcs() == null ? 0 : c.getSrcs().size();
            int dependencyCount = c.getCompilationClasspath().size();
            // Singular and plural are chosen per count, for example "1 source file and 3
            // dependencies".
            writer.write("Compilation info lists " + sourceCount + " source " +
                    (sourceCount == 1 ? "file" : "files") +
                    " and " + dependencyCount + " " +
                    (dependencyCount == 1 ? "dependency" : "dependencies") + "\n");
            writer.flush();
            return c;
        } catch (IOException e) {
            // An I/O failure while reading the JSON or writing the log is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }
}
