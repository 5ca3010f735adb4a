package io.moderne.cli;

import java.nio.file.Path;
import java.time.Duration;

import org.jspecify.annotations.Nullable;

public class ExecShell {
    public ExecShell(String executable, Path workingDir, Path log) {
    }

    public ExecShell tool(String tool) {
        return this;
    }

    public ExecShell timeout(@Nullable Duration timeout) {
        return this;
    }

    public ExecShell params(String... params) {
        return this;
    }

    public ExecShell arg(String arg) {
        return this;
    }

    public ExecShell arg(String name, String value) {
        return this;
    }

    public int run() {
        throw new UnsupportedOperationException("not yet");
    }

    public String readString() {
        throw new UnsupportedOperationException("not yet");
    }
}
