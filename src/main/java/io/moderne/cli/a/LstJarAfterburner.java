package io.moderne.cli.a;

import java.nio.file.Path;

import org.dorlerio.polyglot.ProgressBar;

public class LstJarAfterburner {
    public LstJarAfterburner(Path lstJar) {
    }

    public void run(ProgressBar progressBar, Path buildLog) {
        throw new UnsupportedOperationException("not yet");
    }
}
