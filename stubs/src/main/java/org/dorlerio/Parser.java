/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.nio.file.Path;

import lombok.Value;

/**
 * A parser of the stand-in reads any file as text; parsers differ only in the files they accept.
 */
public interface Parser {
    boolean accept(Path path);

    @Value
    class Input {
        String text;

        public static Input fromString(String source) {
            return new Input(source);
        }
    }
}
