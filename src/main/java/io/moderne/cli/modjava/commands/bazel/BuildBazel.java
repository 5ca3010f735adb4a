/*
 * Builds Java and Kotlin targets with Bazel and turns each one into LST jar fragments. It copies
 * an aspect file into targetDir/.moderne and runs `bazel info` for the log. It then queries
 * matching library, binary and test targets and builds each one with that aspect so Bazel emits
 * compilation_info.json files. Each of those files is checked for missing classpath entries, then
 * the target's sources and resources are parsed with shared markers and written to outputDir. The
 * aspect file and the empty .moderne directory are removed afterwards, even when a step fails.
 */
package io.moderne.cli.modjava.commands.bazel;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.ExecShell;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;
import io.moderne.cli.modjava.commands.ModJavaCommand;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.JavaParser;
import org.dorlerio.java.internal.JavaTypeCache;
import org.dorlerio.java.marker.JavaProject;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.marker.JavaVersion;
import org.dorlerio.marker.BuildTool;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markers;
import org.dorlerio.polyglot.OmniParser;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.tree.ParsingExecutionContextView;

import picocli.CommandLine;

@AllArgsConstructor
@NoArgsConstructor
@CommandLine.Command(
        name = "build-bazel"
)
public class BuildBazel extends ModJavaCommand {
    /**
     * Plain mapper used only for compilation_info.json files, so it has no relaxed settings.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Directory that parsed source paths are made relative to; it need not equal targetDir.
     */
    @CommandLine.Parameters(index = "0")
    Path repositoryRoot;

    /**
     * Bazel working directory: the shells run here, the aspect is copied under it, and bazel-out
     * is looked up from it.
     */
    @CommandLine.Parameters(index = "1")
    Path targetDir;

    /**
     * Bazel target pattern, inserted unchanged into each of the six kind() clauses of the query.
     */
    @CommandLine.Parameters(index = "2")
    String targetExpression;

    /**
     * Bazel binary that every ExecShell from newShell runs.
     */
    @CommandLine.Parameters(index = "3")
    String executable;

    @CommandLine.Option(names = "--jvm-options", arity = "0..*")
    @Nullable
    List<String> jvmOptions;

    @CommandLine.Option(names = "--build-args", arity = "0..*")
    @Nullable
    List<String> buildArguments;

    /**
     * Passed as is to every shell; it may be null.
     */
    @CommandLine.Option(names = "--timeout")
    @Nullable
    Duration timeout;

    @CommandLine.Option(names = "--output-dir", required = true)
    Path outputDir;

    /**
     * Mapper for the query output lines: matches property names regardless of case, builds objects
     * through constructor parameter names and ignores fields that BazelQueryResponse does not
     * declare.
     */
    private static final ObjectMapper jsonMapper =
            JsonMapper.builder()
                    .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                    .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
                    .build()
                    .registerModule(new ParameterNamesModule())
                    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        // The aspect ships as a classpath resource and must be a real file before Bazel can load
        // it.
        Path aspects = ConfigurationDirectory.getClasspathResource("aspects.bzl");
        Path moderneDir = targetDir.resolve(".moderne");
        FileUtils.createDirectoriesIfNotExists(moderneDir);

        Path moderneAspects = moderneDir.resolve("aspects.bzl");
        // The finally block below removes the copied aspect even if a query, build or parse step
        // throws.
        try {
            // copy the aspect into the `.moderne` directory of the target dir so that the bazel commands below can
            // reference it (see `buildTarget`)
            try {
                Files.copy(aspects, moderneAspects, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to copy the Bazel aspects file to disk", e);
            }

            // run bazel info so that its output ends up in the build log
            newShell().timeout(timeout)
                    .params("info")
                    // disable colorized output
                    .arg("--color", "no")
                    .run();

            // query all java and kotlin library, binary and test targets matching the target expression
            String[] libraryTargets = newShell().timeout(timeout)
                    .params(
                            "query",
                            String.format(
                                    "kind(\"java_library\", %s) union " +
                                    "kind(\"kt_jvm_library\", %s) union " +
                                    "kind(\"java_test\", %s) union " +
                                    "kind(\"kt_jvm_binary\", %s) union " +
                                    "kind(\"java_binary\", %s) union " +
                                    "kind(\"kt_jvm_test\", %s)",
                                    targetExpression, targetExpression, targetExpression, targetExpression, targetExpression, targetExpression
                            ),
                            "--output",
                            "streamed_jsonproto"
                    )
                    .arg("--color", "no")
                    .arg("--noshow_progress")
                    .arg("--noshow_loading_progress")
                    .readString()
                    .split("\n");

            // streamed_jsonproto prints one JSON object per line, so any line that does not start
            // with "{", such as a trailing empty line, is skipped.
            for (String libraryTarget : libraryTargets) {
                if (libraryTarget.startsWith("{")) {
                    // Only the rule name is kept; it becomes the label that is built with the
                    // aspect.
                    String label = jsonMapper.readValue(libraryTarget, BazelQueryResponse.class).getRule().getName();
                    buildTarget(progressBar, label);
                    progressBar.setExtraMessage("Building " + label);
                }
            }
            // Follows Bazel's convenience symlink named after the workspace directory, e.g.
            // targetDir /work/app gives /work/app/bazel-app/bazel-out.
            Path bazelOut = targetDir.resolve("bazel-" + targetDir.toFile().getName()).resolve("bazel-out");
            if (Files.exists(bazelOut)) {
                // FOLLOW_LINKS is needed because bazel-out is reached through symlinks; without it
                // the walk would not descend into the outputs.
                try (Stream<Path> files = Files.walk(bazelOut,
                        FileVisitOption.FOLLOW_LINKS
                )) {
                    files.filter(Files::isRegularFile)
                            .filter(path -> path.toString().endsWith("compilation_info.json"))
                            .forEach(compilationInfoJson -> {
                                // Reading the file also appends its source and classpath summary
                                // to the build log.
                                CompilationInfo compilationInfo = readCompilationInfo(buildLog, compilationInfoJson);
                                progressBar.intermediateResult(compilationInfo.getTarget());

                                // log classpath entries that don't exist and fail if there are any
                                boolean hasInvalidClasspathEntries = false;
                                // Opened in append mode so the shell output already in the log is
                                // kept.
                                try (FileWriter fw = new FileWriter(buildLog.toFile(), true)) {
                                    for (Path entry : compilationInfo.getCompilationClasspath()) {
                                        if (!Files.exists(entry)) {
                                            hasInvalidClasspathEntries = true;
                                            fw.write("Classpath entry " + entry + " does not exist\n");
                                        }
                                    }
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                                // The check runs only after the loop, so the log lists every
                                // missing entry; the exception then stops the walk for all
                                // remaining targets.
                                if (hasInvalidClasspathEntries) {
                                    throw new IllegalStateException("Compilation info is invalid. See: " + buildLog);
                                }

                                // A fresh cache for each compilation info, so type data is not
                                // shared between targets.
                                JavaTypeCache typeCache = new JavaTypeCache();
                                // The Java parser is given this target's own classpath, and
                                // onParse reports the file count to the progress bar as its
                                // maximum.
                                OmniParser parser = OmniParser.builder(
                                      OmniParser.defaultResourceParsers(),
                                      JavaParser.fromJavaVersion()
                                              .classpath(compilationInfo.getCompilationClasspath())
                                              .typeCache(typeCache)
                                              .build()
                              )
                              .onParse(progressBar::setMax)
                              .build();

                                ParsingExecutionContextView parsingCtx = ProgressExecutionContext.build(progressBar);

                                List<Marker> sourceSetMarkers = new ArrayList<>(4);

                                // Empty strings stand in when the JVM properties are absent.
                                String javaVmVersion = System.getProperty("java.specification.version", "");
                                String javaVmVendor = System.getProperty("java.vm.vendor", "");
                                // Taken from the target's javac options; when "-source" or
                                // "-target" is not present, "17" is used.
                                String sourceJavaVersion = Optional.ofNullable(compilationInfo.getJavaOptions("-source")).orElse("17");
                                String targetJavaVersion = Optional.ofNullable(compilationInfo.getJavaOptions("-target")).orElse("17");
                                sourceSetMarkers.add(new JavaVersion(Tree.randomId(), javaVmVersion, javaVmVendor, sourceJavaVersion, targetJavaVersion));
                                sourceSetMarkers.add(new BuildTool(Tree.randomId(), BuildTool.Type.Bazel, "unknown"));
                                // The project is named after the Bazel rule that produced this
                                // compilation info.
                                sourceSetMarkers.add(new JavaProject(Tree.randomId(), compilationInfo.getOriginatingRule(), null));

                                // Only Java targets get a source set marker; a missing kind fails
                                // here with a NullPointerException, and a null classpath becomes
                                // an empty list.
                                if (compilationInfo.isJava()) {
                                    sourceSetMarkers.add(
                                            JavaSourceSet.build(
                                                    Objects.requireNonNull(compilationInfo.kind),
                                                    Optional.ofNullable(compilationInfo.compilationClasspath).orElse(new ArrayList<>())
                                            )
                                    );
                                }

                                // Sources and resources are parsed with paths relative to
                                // repositoryRoot, and each parsed file keeps its own markers with
                                // the shared source-set markers appended.
                                Stream<? extends SourceFile> sourceStream = Stream.concat(
                                                parser.parse(
                                                        // the project's source files in the target directory
                                                        compilationInfo.getProjectSources(targetDir),
                                                        repositoryRoot,
                                                        parsingCtx
                                                ),
                                                parser.parse(
                                                        // the project's resource files in the target directory
                                                        compilationInfo.getProjectResources(targetDir),
                                                        repositoryRoot,
                                                        parsingCtx
                                                )
                                        )
                                        .map(sourceFile -> sourceFile.withMarkers(
                                                sourceFile.getMarkers().withMarkers(
                                                        ListUtils.concatAll(sourceFile.getMarkers().getMarkers(), sourceSetMarkers)
                                                )
                                        ));

                                // Java and Kotlin are enabled separately from the compilation info
                                // flags, so a target can have both, one or neither.
                                Autodetections autodetections = new Autodetections(sourceStream)
                                        // resources are always enabled
                                        .enableResources();

                                if (compilationInfo.isJava()) {
                                    autodetections.enableJava();
                                }
                                if (compilationInfo.isKotlin()) {
                                    autodetections.enableKotlin();
                                }

                                try {
                                    // The IOException is wrapped because this code runs inside a
                                    // forEach lambda, which cannot throw checked exceptions.
                                    new LstJarFileFragmentWriter(Versions.getCliVersion(), Versions.getAstWriteVersion(), LstProvenance.Type.Cli)
                                            .write(autodetections, targetDir, outputDir);
                                } catch (IOException ex) {
                                    throw new UncheckedIOException(ex);
                                }
                            });
                }
            }
        } finally {
            // we've read the results, we don't need this file
            Files.deleteIfExists(moderneAspects);

            // remove the `.moderne` directory if it is empty
            if (moderneDir.toFile().listFiles().length == 0) {
                // Deleted only when empty, so other files under .moderne are left in place.
                Files.delete(moderneDir);
            }
        }
    }

    /**
     * Builds one label with the info aspect and the extra output groups that produce the JSON
     * files read in doRun; a nonzero Bazel exit code is thrown as a RuntimeException.
     */
    private void buildTarget(ProgressBar progressBar, String target) {
        progressBar.setExtraMessage(target);
        ExecShell shell = newShell().timeout(timeout);
        if (jvmOptions != null) {
            for (String jvmOption : jvmOptions) {
                // Each JVM option becomes its own --host_jvm_args flag.
                shell.arg("--host_jvm_args", jvmOption);
            }
        }
        shell.params("build", target)
                .arg("--aspects", "//:.moderne/aspects.bzl%info_aspect")
                .arg("--experimental_show_artifacts")
                .arg("--experimental_check_output_files")
                .arg("--output_groups", "+default,+jsons")
                // disable colorized output
                .arg("--color", "no");
        if (buildArguments != null) {
            for (String buildArgument : buildArguments) {
                // split `--key=value` into the flag and its value
                if (buildArgument.contains("=")) {
                    // A limit of 2 keeps any later '=' in the value, e.g. "--define=a=b" gives the
                    // flag "--define" and the value "a=b".
                    String[] buildArgumentSplit = buildArgument.split("=", 2);
                    shell.arg(buildArgumentSplit[0], buildArgumentSplit[1]);
                } else shell.arg(buildArgument);
            }
        }
        int exitCode = shell.run();
        if (exitCode != 0) {
            // Throwing here ends doRun, but the finally block still removes the aspect copy.
            throw new RuntimeException("Bazel process (" + shell + ") in " + targetDir + " returned exit code " + exitCode);
        }
    }

    private ExecShell newShell() {
        // Every shell runs the configured executable in targetDir and writes its output to the
        // same build log.
        return new ExecShell(executable, targetDir, buildLog).tool("Bazel");
    }

    @SneakyThrows
    private static CompilationInfo readCompilationInfo(Path buildLog, Path path) {
        try (FileWriter fw = new FileWriter(buildLog.toFile(), true)) {
            fw.write("\nReading compilation info from " + path + "\n");
            CompilationInfo compilationInfo = objectMapper.readValue(path.toFile(), CompilationInfo.class);
            fw.write("Compilation info lists " + compilationInfo.getSrcs().size() + " source " + (compilationInfo.getSrcs().size() == 1 ? "file" : "files") + ":\n" +
                    "    " + compilationInfo.getSrcs().stream().map(Path::toString).collect(Collectors.joining("\n    ")) + "\n" +
                    "and " + compilationInfo.getCompilationClasspath().size() + (compilationInfo.getCompilationClasspath().size() == 1 ? " dependency:\n" : " dependencies:\n") +
                    "    " + compilationInfo.getCompilationClasspath().stream().map(Path::toString).collect(Collectors.joining("\n    ")));
            // Flushed before returning so the summary is in the log before doRun appends its
            // classpath check.
            fw.flush();
            return compilationInfo;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
