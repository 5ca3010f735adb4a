/*
 * Stand-in for the API host that moderne-sync asks for recipe deployments, which cannot be run here.
 * Started by hand: java stubs/ModerneApiServer.java <data file> <port>
 * It listens on 127.0.0.1 and answers POST /graphql for the recipeDeployments(state: X) query with the
 * deployments of the data file in that state. The data file lists one deployment a line, its state and its
 * artifact's coordinates, with the dated snapshot version as an optional fourth part:
 *   FINISHED org.example:recipes:1.0.0
 *   FINISHED org.example:recipes:1.1.0-SNAPSHOT:1.1.0-20240102.030405-1
 * It is read on every request. A request without an Authorization header, or with a blank one, gets an error.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModerneApiServer {
    private static final Pattern QUERY = Pattern.compile("recipeDeployments\\s*\\(\\s*state:\\s*(\\w+)\\s*\\)");

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args[0]);
        int port = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/graphql", exchange -> answer(exchange, data));
        server.start();
        System.out.println("Answering POST http://127.0.0.1:" + port + "/graphql from " + data.toAbsolutePath());
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        Matcher query = QUERY.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        String answer;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            answer = error("Only POST is answered");
        } else if (exchange.getRequestHeaders().getOrDefault("Authorization", List.of("")).get(0).isBlank()) {
            status = 401;
            answer = error("Missing Authorization header");
        } else if (!query.find()) {
            answer = error("Only the recipeDeployments(state: ...) query is answered");
        } else {
            answer = deployments(data, query.group(1));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String deployments(Path data, String state) throws IOException {
        StringJoiner list = new StringJoiner(",", "{\"data\":{\"recipeDeployments\":[", "]}}");
        for (String line : Files.readAllLines(data)) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals(state)) {
                String[] gav = words[1].split(":");
                list.add("{\"artifact\":{\"groupId\":" + string(gav[0]) + ",\"artifactId\":" + string(gav[1]) +
                        ",\"version\":" + string(gav[2]) + ",\"datedSnapshotVersion\":" + (gav.length > 3 ? string(gav[3]) : "null") + "}}");
            }
        }
        return list.toString();
    }

    private static String error(String message) {
        return "{\"errors\":[{\"message\":" + string(message) + "}]}";
    }

    private static String string(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
