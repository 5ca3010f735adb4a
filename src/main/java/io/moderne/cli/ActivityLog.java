package io.moderne.cli;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * The activity log at ~/.moderne/cli/activity.log: one JSON object a line, each with a "type" of
 * "build" or "run" and the fields of {@link Build} or {@link Run} (durations as ISO-8601 text).
 */
public class ActivityLog {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .registerModule(new JavaTimeModule())
            // "type" and whatever else the writer adds are not fields of the records
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * Every build with this ID (one per repository), in log order; null when there is no log.
     */
    public @Nullable List<Build> builds(String buildId) {
        return read("build", "buildId", buildId, Build.class);
    }

    /**
     * Every run with this ID (one per repository), in log order; null when there is no log.
     */
    public @Nullable List<Run> runs(String runId) {
        return read("run", "runId", runId, Run.class);
    }

    private static <T> @Nullable List<T> read(String type, String idField, String id, Class<T> recordType) {
        Path log = ConfigurationDirectory.dotModerne().resolve("activity.log");
        if (!Files.exists(log)) {
            return null;
        }
        try {
            List<T> records = new ArrayList<>();
            for (String line : Files.readAllLines(log)) {
                if (line.isBlank()) {
                    continue;
                }
                JsonNode node = MAPPER.readTree(line);
                if (type.equals(node.path("type").asText()) && id.equals(node.path(idField).asText())) {
                    records.add(MAPPER.treeToValue(node, recordType));
                }
            }
            return records;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Value
    public static class Build {
        String buildId;
        String repositoryPath;
        String repositoryBranch;
        String outcome;
        Duration buildTime;
        String mavenVersion;
        String gradleVersion;
        String bazelVersion;
        String dotnetVersion;
        int totalSourceFiles;
        @Nullable Duration dependencyResolutionTime;
    }

    @Value
    public static class Run {
        String runId;
        String repositoryPath;
        String repositoryBranch;
        String organization;
        LocalDateTime lstCreationTime;
        @Nullable Integer weight;
        String recipe;
        Map<String, Object> recipeOptions;
        @Nullable Duration runTime;
        String outcome;
        @Nullable Integer filesWithResults;
        @Nullable Integer errors;
        @Nullable Integer dataTables;
        @Nullable Duration dependencyResolutionTime;
    }
}
