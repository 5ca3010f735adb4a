package io.moderne.cli.config;

import java.net.URL;

import lombok.Value;

import org.dorlerio.maven.MavenSettings;
import org.jspecify.annotations.Nullable;

/**
 * A Maven repository, at a file: or http(s): URL, and the header that authorizes its requests.
 */
@Value
public class ArtifactRepository {
    URL url;
    boolean skipSsl;

    MavenSettings.@Nullable HttpHeader header;
}
