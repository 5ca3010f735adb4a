package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;

import java.io.PrintWriter;
import java.util.function.Consumer;

import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.jspecify.annotations.Nullable;

public class RecipeResolver {
    public static InstallableRecipeJar resolve(GroupArtifactVersion gav, ArtifactRepository repository, PrintWriter log,
                                               boolean skipSsl, boolean includeDefaultRepositories,
                                               RecipeMarketplace marketplace, Consumer<ResolvedGroupArtifactVersion> onDownload,
                                               @Nullable ClassLoader parent) {
        throw new UnsupportedOperationException("not yet");
    }
}
