/*
 * Gathers picocli options for an artifact repository (its URL, whether to skip SSL checks, and an
 * optional authorization header) and converts them into an ArtifactRepository configuration
 * object.
 */
package io.moderne.cli.modjava;

import io.moderne.cli.config.ArtifactRepository;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.dorlerio.maven.MavenSettings;

import picocli.CommandLine;

@AllArgsConstructor
@NoArgsConstructor
public class ArtifactRepositoryOptions {
    @CommandLine.Option(names = "--repository", required = true)
    URL repository;

    @Getter
    @CommandLine.Option(names = "--skip-ssl", defaultValue = "false")
    boolean skipSsl;

    /**
     * The group is non-exclusive, so the key and value options are parsed together; when neither
     * is given picocli leaves this field null, and toArtifactRepository then passes no header.
     */
    @CommandLine.ArgGroup(exclusive = false)
    Authorization authorization;

    public ArtifactRepository toArtifactRepository() {
        return new ArtifactRepository(repository, skipSsl, authorization == null ? null :
                new MavenSettings.HttpHeader(authorization.key, authorization.value));
    }

    @AllArgsConstructor
    @NoArgsConstructor
    public static class Authorization {
        @CommandLine.Option(names = "--authorization-header-key")
        String key;

        @CommandLine.Option(names = "--authorization-header-value")
        String value;
    }
}
