/*
 * Wraps another progress bar so that nested work can shift its messages right. indent and unindent
 * change a level that only intermediateResult reads.
 */
package io.moderne.cli.ui;

import org.dorlerio.polyglot.ProgressBar;

/**
 * Passes every call on, indenting the intermediate results by the current level.
 */
public class IndentProgressBar implements ProgressBar {
    private final ProgressBar delegate;
    private int level;

    public IndentProgressBar(ProgressBar delegate) {
        this.delegate = delegate;
    }

    public void indent() {
        level++;
    }

    public void unindent() {
        // Clamped at zero, so an extra unindent leaves messages flush rather than handing repeat a
        // negative count, which it rejects.
        level = Math.max(0, level - 1);
    }

    @Override
    public void setMax(int max) {
        delegate.setMax(max);
    }

    @Override
    public void step() {
        delegate.step();
    }

    @Override
    public void setExtraMessage(String extraMessage) {
        delegate.setExtraMessage(extraMessage);
    }

    @Override
    public void intermediateResult(String message) {
        // Two spaces per level: at level 2, done is passed on with four leading spaces.
        delegate.intermediateResult("  ".repeat(level) + message);
    }
}
