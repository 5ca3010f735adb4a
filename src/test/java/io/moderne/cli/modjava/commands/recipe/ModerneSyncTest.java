/*
 * Checks the moderne-sync command end to end against a local HTTP server run from
 * stubs/ModerneApiServer.java, which answers the recipe deployments query from a text file. Each
 * test writes that file and points the user home at its own temporary directory before running the
 * command. It then checks the command's combined output and the recipe.index written into the same
 * directory. The server is started once for all tests and destroyed after them.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.modjava.ModJavaRunner;
import io.moderne.cli.modjava.RecipeJars;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ModerneSyncTest {
    static Path data;
    static int port;
    static Process server;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServer() throws Exception {
        data = Files.createTempFile("deployments", ".txt");
        // Binding port 0 lets the system pick a free loopback port. The socket is closed before
        // the server starts so that the server can bind that same port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ModerneApiServer.java", data.toString(), String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the server prints its first byte, which it does only after start(), so no
        // request is sent before it listens. Because stderr is merged, a server that crashes also
        // unblocks this read.
        server.getInputStream().read();
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    String sync(String authorization, String... deployments) throws Exception {
        System.setProperty("user.home", dir.toString());
        // The server rereads this file on every request, one "STATE group:artifact:version" line
        // per deployment, and answers only the lines whose state matches the queried one.
        Files.write(data, List.of(deployments));
        // The repository holds only versions 1.0.0 and 2.0.0 of the artifact, so any other
        // finished version cannot be found.
        return ModJavaRunner.run(dir.resolve("log"), "moderne-sync", "--repository",
                RecipeJars.repository(dir.resolve("repo"), "1.0.0", "2.0.0").toUri().toString(), "--host", "http://127.0.0.1",
                "--api-host", "http://127.0.0.1:" + port, "--moderne-authorization-header-value", authorization,
                "--output-dir", dir.toString()).all();
    }

    List<String> index() throws Exception {
        return Files.readAllLines(dir.resolve("recipe.index"));
    }

    @Test
    void installsTheFinishedDeploymentsInOrder() throws Exception {
        String all = sync("Bearer t", "FINISHED org.example:recipes:2.0.0", "RUNNING org.example:recipes:3.0.0",
                "FINISHED org.example:recipes:1.0.0");
        // The data lists 2.0.0 first, yet 1.0.0 must be installed first.
        assertTrue(all.indexOf("result • org.example:recipes:1.0.0") < all.indexOf("result • org.example:recipes:2.0.0"), all);
        // Split length minus one counts the occurrences: two, one per installed version.
        assertEquals(2, all.split("result   Found 3 recipes").length - 1, all);
        assertFalse(all.contains("3.0.0") || all.contains("failure"), all);
        List<String> index = index();
        // Three entries, all at 2.0.0, so the entries from the earlier 1.0.0 install are not kept
        // beside them.
        assertEquals(3, index.size(), index.toString());
        assertTrue(index.stream().allMatch(l -> l.contains("\"version\":\"2.0.0\"") && l.contains("\"jobId\":\"sync\"")));
    }

    @Test
    void aMissingArtifactDoesNotStopTheOthers() throws Exception {
        // Version 0.0.1 is not in the repository; its failure is reported for that artifact and as
        // a partial failure, while 1.0.0 still installs.
        String all = sync("Bearer t", "FINISHED org.example:recipes:0.0.1", "FINISHED org.example:recipes:1.0.0");
        assertTrue(all.contains("result   ✗ Failed to sync artifact: Could not find recipe artifact org.example:recipes:0.0.1"), all);
        assertTrue(all.contains("partial failure Could not find recipe artifact org.example:recipes:0.0.1"), all);
        assertTrue(all.contains("fix: Examine the recipe installation log"), all);
        assertEquals(3, index().stream().filter(l -> l.contains("\"version\":\"1.0.0\"")).count());
    }

    @Test
    void graphqlErrorsFail() throws Exception {
        // An empty header value is blank to the server, which answers 401 with an errors message
        // that the command must report as a failure.
        String all = sync("", "FINISHED org.example:recipes:1.0.0");
        assertTrue(all.contains("failure Missing Authorization header"), all);
    }
}
