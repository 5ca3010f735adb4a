package io.moderne.cli.parsing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.dorlerio.SourceFile;

/**
 * Hands the source files on to the writer and, for each enabled kind of file, detects the
 * indentation that its files use. Java files end in .java, Kotlin files in .kt, and resources are
 * all other files.
 */
public class Autodetections {
    private final Stream<? extends SourceFile> sourceFiles;
    private final Map<String, Indentation> indentations = new LinkedHashMap<>();

    public Autodetections(Stream<? extends SourceFile> sourceFiles) {
        this.sourceFiles = sourceFiles;
    }

    public Autodetections enableResources() {
        indentations.put("Resources", new Indentation());
        return this;
    }

    public Autodetections enableJava() {
        indentations.put("Java", new Indentation());
        return this;
    }

    public Autodetections enableKotlin() {
        indentations.put("Kotlin", new Indentation());
        return this;
    }

    /**
     * The source files, each seen by the detector of its kind as it is read.
     */
    Stream<? extends SourceFile> sourceFiles() {
        return sourceFiles.peek(sourceFile -> {
            Indentation indentation = indentations.get(kind(sourceFile));
            if (indentation != null) {
                indentation.detect(sourceFile.getText());
            }
        });
    }

    /**
     * For each enabled kind whose files had indented lines, "tabs" or "spaces N"; complete once
     * the source files are read.
     */
    Map<String, String> styles() {
        Map<String, String> styles = new LinkedHashMap<>();
        indentations.forEach((kind, indentation) -> {
            String style = indentation.style();
            if (style != null) {
                styles.put(kind, style);
            }
        });
        return styles;
    }

    private static String kind(SourceFile sourceFile) {
        String path = sourceFile.getSourcePath().toString();
        return path.endsWith(".java") ? "Java" : path.endsWith(".kt") ? "Kotlin" : "Resources";
    }

    private static class Indentation {
        private int tabLines;
        private int spaceLines;
        private int smallestSpaceIndent = Integer.MAX_VALUE;

        void detect(String text) {
            for (String line : text.split("\n")) {
                if (line.isBlank()) {
                    continue;
                }
                if (line.charAt(0) == '\t') {
                    tabLines++;
                } else if (line.charAt(0) == ' ') {
                    int spaces = 0;
                    while (line.charAt(spaces) == ' ') {
                        spaces++;
                    }
                    spaceLines++;
                    smallestSpaceIndent = Math.min(smallestSpaceIndent, spaces);
                }
            }
        }

        String style() {
            if (tabLines == 0 && spaceLines == 0) {
                return null;
            }
            return tabLines > spaceLines ? "tabs" : "spaces " + smallestSpaceIndent;
        }
    }
}
