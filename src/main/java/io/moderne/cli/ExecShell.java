package io.moderne.cli;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;

/**
 * Runs an executable in a working directory. Its words go on the command line in the order they
 * were added, and whatever output is not returned is appended to the log.
 */
public class ExecShell {
    private final Path workingDir;
    private final Path log;
    private final List<String> command = new ArrayList<>();
    private String tool;

    @Nullable
    private Duration timeout;

    public ExecShell(String executable, Path workingDir, Path log) {
        this.workingDir = workingDir;
        this.log = log;
        this.tool = executable;
        command.add(executable);
    }

    /**
     * The tool's name, as failure messages call it.
     */
    public ExecShell tool(String tool) {
        this.tool = tool;
        return this;
    }

    /**
     * No timeout (null) waits for as long as the process runs.
     */
    public ExecShell timeout(@Nullable Duration timeout) {
        this.timeout = timeout;
        return this;
    }

    public ExecShell params(String... params) {
        command.addAll(List.of(params));
        return this;
    }

    public ExecShell arg(String arg) {
        command.add(arg);
        return this;
    }

    public ExecShell arg(String name, String value) {
        command.add(name);
        command.add(value);
        return this;
    }

    /**
     * Appends standard output and standard error to the log and returns the exit code.
     */
    public int run() {
        return await(processBuilder().redirectErrorStream(true).redirectOutput(Redirect.appendTo(log.toFile())));
    }

    /**
     * Standard output; standard error goes to the log. A non-zero exit code fails.
     */
    @SneakyThrows(IOException.class)
    public String readString() {
        File out = Files.createTempFile("exec-shell-", ".out").toFile();
        try {
            int exitCode = await(processBuilder().redirectError(Redirect.appendTo(log.toFile())).redirectOutput(out));
            if (exitCode != 0) {
                throw new IllegalStateException(describe() + " returned exit code " + exitCode + ", see " + log);
            }
            return Files.readString(out.toPath());
        } finally {
            Files.deleteIfExists(out.toPath());
        }
    }

    private ProcessBuilder processBuilder() {
        return new ProcessBuilder(command).directory(workingDir.toFile());
    }

    @SneakyThrows({IOException.class, InterruptedException.class})
    private int await(ProcessBuilder processBuilder) {
        Process process = processBuilder.start();
        if (timeout == null) {
            return process.waitFor();
        }
        if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
            process.destroyForcibly().waitFor();
            throw new IllegalStateException(describe() + " did not finish within " + timeout);
        }
        return process.exitValue();
    }

    private String describe() {
        return tool + " (" + this + ") in " + workingDir;
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }
}
