/*
 * Base class for modjava subcommands. run opens a progress-bar sender on the given port, delegates
 * to doRun, and reports any failure through the sender's throwRemote. Subclasses implement doRun
 * and use the shared buildLog and metricsPath options.
 */
package io.moderne.cli.modjava.commands;

import java.nio.file.Path;

import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteException;
import org.dorlerio.polyglot.RemoteProgressBarSender;

import picocli.CommandLine;

public abstract class ModJavaCommand implements Runnable {
    @CommandLine.Option(names = "--progress-bar-port", required = true)
    public int progressBarPort;

    @CommandLine.Option(names = "--log", required = true)
    public Path buildLog;

    /**
     * The path where the Prometheus metrics file will be written.
     */
    @CommandLine.Option(names = "--metrics")
    public @Nullable Path metricsPath;

    public abstract void doRun(ProgressBar progressBar);

    @Override
    @SneakyThrows
    public final void run() {
        // The sender is closed only after the catch block, so the pause below still runs while it
        // is open.
        try (RemoteProgressBarSender progressBar = new RemoteProgressBarSender(progressBarPort)) {
            try {
                doRun(progressBar);
            } catch (Throwable t) {
                if (t instanceof RemoteException) {
                    progressBar.throwRemote((RemoteException) t);
                } else {
                    // Other throwables are wrapped. A null message becomes a generic text, and the
                    // wrapped cause is the original's cause if it has one, otherwise the throwable
                    // itself.
                    progressBar.throwRemote(RemoteException.builder(t.getMessage() == null ? "Exception thrown from remote process" : t.getMessage())
                            .cause(t.getCause() == null ? t : t.getCause())
                            .build());
                }
                // Give the sender a moment to deliver the exception before it is closed.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
