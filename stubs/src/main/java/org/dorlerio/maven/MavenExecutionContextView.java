/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.maven;

import org.dorlerio.DelegatingExecutionContext;
import org.dorlerio.ExecutionContext;

/**
 * A context seen by recipes that resolve Maven artifacts: it holds the Maven settings.
 */
public class MavenExecutionContextView extends DelegatingExecutionContext {
    private static final String MAVEN_SETTINGS = "org.dorlerio.maven.settings";

    private MavenExecutionContextView(ExecutionContext delegate) {
        super(delegate);
    }

    public static MavenExecutionContextView view(ExecutionContext ctx) {
        return ctx instanceof MavenExecutionContextView ? (MavenExecutionContextView) ctx : new MavenExecutionContextView(ctx);
    }

    public MavenExecutionContextView setMavenSettings(MavenSettings settings) {
        putMessage(MAVEN_SETTINGS, settings);
        return this;
    }
}
