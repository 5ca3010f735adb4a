package io.moderne.cli.config;

import java.net.URL;

import lombok.Value;

/**
 * A Moderne tenant: its web host, its API host and the authorization its API asks for.
 */
@Value
public class Tenant {
    URL host;
    URL apiHost;
    String authorization;
    boolean skipSsl;
}
