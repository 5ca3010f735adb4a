package io.moderne.cli;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.Value;

import org.jspecify.annotations.Nullable;

public class ActivityLog {
    public @Nullable List<Build> builds(String buildId) {
        throw new UnsupportedOperationException("not yet");
    }

    public @Nullable List<Run> runs(String runId) {
        throw new UnsupportedOperationException("not yet");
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
