/*
 * Locates a Maven artifact's jar across repositories and stores it where RecipeMarketplace expects
 * it. resolve builds the repository list, resolves LATEST or RELEASE per repository through
 * metadataVersion, computes the Maven path and asks fetch for it, stopping at the first repository
 * that has the jar. fetch reads file URLs from disk and others over HTTP, adding the repository's
 * optional header; a missing file or a non-200 answer is logged and yields null. The bytes are
 * written under the marketplace jar directory at the same relative path and returned wrapped for
 * installation.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.jspecify.annotations.Nullable;
import org.w3c.dom.NodeList;

/**
 * Downloads a recipe artifact's jar from Maven repositories into the marketplace's folder.
 */
public class RecipeResolver {
    /**
     * A version matches when it is a base, a dash, eight digits, a dot, six digits, a dash and a
     * build number; group 1 is the base, for example 1.2.0.
     */
    private static final Pattern DATED_SNAPSHOT = Pattern.compile("(.+)-\\d{8}\\.\\d{6}-\\d+");

    /**
     * Tries the repository, then, with includeDefaultRepositories, the local Maven repository. LATEST and RELEASE
     * are read from the artifact's maven-metadata.xml; a dated snapshot version lies under its -SNAPSHOT folder.
     */
    @SneakyThrows
    public static InstallableRecipeJar resolve(GroupArtifactVersion gav, ArtifactRepository repository, PrintWriter log,
                                               boolean skipSsl, boolean includeDefaultRepositories,
                                               RecipeMarketplace marketplace, Consumer<ResolvedGroupArtifactVersion> onDownload,
                                               @Nullable ClassLoader parent) {
        // The given repository is always tried first; the local Maven repository is only a
        // fallback.
        List<ArtifactRepository> repositories = new ArrayList<>(List.of(repository));
        if (includeDefaultRepositories) {
            repositories.add(new ArtifactRepository(Path.of(System.getProperty("user.home"), ".m2", "repository").toUri().toURL(),
                    false, null));
        }
        HttpClient http = httpClient(skipSsl);
        // Maven layout: group dots become folders, so group org.example and artifact tool give
        // org/example/tool/.
        String artifactPath = gav.getGroupId().replace('.', '/') + "/" + gav.getArtifactId() + "/";
        for (ArtifactRepository repo : repositories) {
            String version = gav.getVersion();
            // version is reset on each pass, so every repository resolves LATEST or RELEASE from
            // its own metadata; a repository without metadata or without the tag is skipped.
            if (version.equals("LATEST") || version.equals("RELEASE")) {
                byte[] metadata = fetch(http, repo, artifactPath + "maven-metadata.xml", log);
                // The tag is the keyword in lower case, latest or release.
                version = metadata == null ? null : metadataVersion(metadata, version.toLowerCase());
                if (version == null) {
                    continue;
                }
            }
            Matcher dated = DATED_SNAPSHOT.matcher(version);
            // A dated snapshot lives in its base-SNAPSHOT folder, for example 1.2.0-SNAPSHOT,
            // while the jar name keeps the full dated version; any other version, including a
            // plain 1.2.0-SNAPSHOT, is its own folder.
            String folder = dated.matches() ? dated.group(1) + "-SNAPSHOT" : version;
            // For example org/example/tool/1.2.0/tool-1.2.0.jar.
            String jarPath = artifactPath + folder + "/" + gav.getArtifactId() + "-" + version + ".jar";
            byte[] jar = fetch(http, repo, jarPath, log);
            if (jar != null) {
                // The recorded version is the folder name, and the dated version goes in the dated
                // snapshot slot or is null; install copies both into the index entry.
                ResolvedGroupArtifactVersion resolved = new ResolvedGroupArtifactVersion(repo.getUrl().toString(),
                        gav.getGroupId(), gav.getArtifactId(), folder, dated.matches() ? version : null);
                // The jar keeps the same relative path as in the repository, so one version
                // fetched from two repositories overwrites a single file.
                Path kept = marketplace.getJarDirectory().resolve(jarPath);
                Files.createDirectories(kept.getParent());
                Files.write(kept, jar);
                log.println("Downloaded " + resolved + " to " + kept);
                // Called only on success, before the jar is wrapped; when nothing is found it is
                // never called.
                onDownload.accept(resolved);
                return new InstallableRecipeJar(resolved, kept, parent);
            }
        }
        // Reached when no repository had the jar or could resolve its version; the message lists
        // every URL tried.
        throw new IllegalStateException("Could not find recipe artifact " + gav + " in " +
                repositories.stream().map(r -> r.getUrl().toString()).collect(Collectors.joining(", ")));
    }

    /**
     * A client following redirects; with trustAnyCertificate it accepts any server certificate and host name.
     * GraphqlRequest uses it too.
     */
    @SneakyThrows
    public static HttpClient httpClient(boolean trustAnyCertificate) {
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        HttpClient.Builder builder = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL);
        if (trustAnyCertificate) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[]{new X509ExtendedTrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            builder.sslContext(ssl);
        }
        return builder.build();
    }

    /**
     * The file's bytes, or null when the repository does not have it.
     */
    private static byte @Nullable [] fetch(HttpClient http, ArtifactRepository repository, String path, PrintWriter log) throws Exception {
        URI uri = URI.create(repository.getUrl().toString().replaceAll("/*$", "/")).resolve(path);
        log.println("Downloading " + uri);
        // file: URLs, such as the local Maven repository, are read from disk; a missing path or a
        // folder counts as not found.
        if (uri.getScheme().equals("file")) {
            Path file = Path.of(uri);
            if (Files.isRegularFile(file)) {
                return Files.readAllBytes(file);
            }
            log.println("Not found: " + uri);
            return null;
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(uri).GET();
        if (repository.getHeader() != null) {
            // The repository's single configured header, when present, is sent on every request to
            // it.
            request.header(repository.getHeader().getName(), repository.getHeader().getValue());
        }
        HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        // Only 200 counts; any other status, even another 2xx, is logged and treated as absent so
        // resolve tries the next repository, while an exception from send is not caught and ends
        // resolve.
        if (response.statusCode() == 200) {
            return response.body();
        }
        log.println("Not found (HTTP " + response.statusCode() + "): " + uri);
        return null;
    }

    private static @Nullable String metadataVersion(byte[] metadata, String tag) throws Exception {
        NodeList versions = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(metadata)).getElementsByTagName(tag);
        // Takes the first element with that tag anywhere in the document, trimmed;
        // <release>1.4.0</release> gives 1.4.0, and no such element gives null.
        return versions.getLength() == 0 ? null : versions.item(0).getTextContent().trim();
    }
}
