package io.moderne.cli.parsing;

import io.moderne.cli.Icons;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.tree.ParsingExecutionContextView;

public final class ProgressExecutionContext {
    private ProgressExecutionContext() {
    }

    /**
     * A parsing context whose errors become warnings on the bar and whose parsed files step it.
     */
    public static ParsingExecutionContextView build(ProgressBar progressBar) {
        return ParsingExecutionContextView.view(new InMemoryExecutionContext(
                        t -> progressBar.intermediateResult(Icons.WARNING + " " + t)))
                .setParsingListener(sourceFile -> progressBar.step());
    }
}
