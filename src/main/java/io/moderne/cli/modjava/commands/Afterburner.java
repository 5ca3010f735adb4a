/*
 * Picocli subcommand that runs LstJarAfterburner over the LST jar given as the only positional
 * argument, reporting to the remote progress bar and the build log.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.a.LstJarAfterburner;

import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

@NoArgsConstructor
@AllArgsConstructor
@CommandLine.Command(
        name = "afterburner")
public class Afterburner extends ModJavaCommand {
    @CommandLine.Parameters(index = "0")
    Path lstJar;

    public void doRun(ProgressBar progressBar) {
        new LstJarAfterburner(lstJar).run(progressBar, buildLog);
    }
}
