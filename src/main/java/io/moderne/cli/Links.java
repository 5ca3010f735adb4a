package io.moderne.cli;

import java.nio.file.Path;

public final class Links {
    private Links() {
    }

    /**
     * A terminal hyperlink to the file, shown relative to base when the file lies under it.
     */
    public static String link(Path file, Path base) {
        Path absoluteFile = file.toAbsolutePath().normalize();
        Path absoluteBase = base.toAbsolutePath().normalize();
        Path shown = absoluteFile.startsWith(absoluteBase) ? absoluteBase.relativize(absoluteFile) : file;
        return "\u001B]8;;" + absoluteFile.toUri() + "\u001B\\" + shown + "\u001B]8;;\u001B\\";
    }
}
