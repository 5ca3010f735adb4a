/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.polyglot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.marker.Markers;
import org.dorlerio.tree.ParsingExecutionContextView;

/**
 * Parses each file with the first of its parsers that accepts it.
 */
public class OmniParser implements Parser {
    private static final Set<String> RESOURCE_EXTENSIONS = Set.of("xml", "yaml", "yml", "json", "properties", "txt");

    private final List<Parser> parsers;
    private final Set<Path> exclusions;
    private final IntConsumer onParse;

    private OmniParser(List<Parser> parsers, Set<Path> exclusions, IntConsumer onParse) {
        this.parsers = parsers;
        this.exclusions = exclusions;
        this.onParse = onParse;
    }

    /**
     * Parsers of resource files: XML, YAML, JSON, properties and text.
     */
    public static List<Parser> defaultResourceParsers() {
        return List.of(path -> {
            String name = path.getFileName().toString();
            return RESOURCE_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1));
        });
    }

    public static Builder builder(Parser... parsers) {
        return builder(List.of(), parsers);
    }

    public static Builder builder(List<Parser> parsers, Parser... more) {
        Builder builder = new Builder();
        builder.parsers.addAll(parsers);
        builder.parsers.addAll(Arrays.asList(more));
        return builder;
    }

    @Override
    public boolean accept(Path path) {
        return parsers.stream().anyMatch(p -> p.accept(path));
    }

    /**
     * Parses the accepted files that are not excluded, in order, as the stream is read. A file that
     * can't be read goes to the context's error handler and is left out.
     */
    public Stream<SourceFile> parse(List<Path> sourceFiles, Path relativeTo, ExecutionContext ctx) {
        List<Path> toParse = sourceFiles.stream()
                .filter(path -> accept(path) && !exclusions.contains(normalize(path)))
                .collect(Collectors.toList());
        onParse.accept(toParse.size());
        Consumer<SourceFile> listener = ParsingExecutionContextView.view(ctx).getParsingListener();
        Path root = normalize(relativeTo);
        return toParse.stream().map(path -> {
            try {
                SourceFile sourceFile = new SourceFile(root.relativize(normalize(path)), Files.readString(path),
                        new Markers(Tree.randomId(), List.of()));
                listener.accept(sourceFile);
                return sourceFile;
            } catch (IOException e) {
                ctx.getOnError().accept(e);
                return null;
            }
        }).filter(Objects::nonNull);
    }

    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }

    public static class Builder {
        private final List<Parser> parsers = new ArrayList<>();
        private Set<Path> exclusions = Set.of();
        private IntConsumer onParse = count -> {
        };

        public Builder exclusions(List<Path> exclusions) {
            this.exclusions = exclusions.stream().map(OmniParser::normalize).collect(Collectors.toSet());
            return this;
        }

        /**
         * Told how many files each parse call will parse.
         */
        public Builder onParse(IntConsumer onParse) {
            this.onParse = onParse;
            return this;
        }

        public OmniParser build() {
            return new OmniParser(parsers, exclusions, onParse);
        }
    }
}
