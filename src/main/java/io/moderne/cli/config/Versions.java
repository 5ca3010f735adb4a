package io.moderne.cli.config;

public final class Versions {
    /**
     * The version of the LST format that this writer writes.
     */
    private static final String AST_WRITE_VERSION = "1";

    private Versions() {
    }

    /**
     * The version in the manifest of mod-java's jar; "development" when run from classes.
     */
    public static String getCliVersion() {
        String version = Versions.class.getPackage().getImplementationVersion();
        return version == null ? "development" : version;
    }

    public static String getAstWriteVersion() {
        return AST_WRITE_VERSION;
    }
}
