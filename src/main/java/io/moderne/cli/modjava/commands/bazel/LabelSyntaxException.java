/*
 * Checked exception carrying only a message string, so callers must catch or declare it.
 */
package io.moderne.cli.modjava.commands.bazel;

public class LabelSyntaxException extends Exception {
    public LabelSyntaxException(String msg) {
        super(msg);
    }
}
