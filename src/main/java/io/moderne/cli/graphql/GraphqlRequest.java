/*
 * Sends one GraphQL query, with optional JSON variables, as a POST to the tenant's API host and
 * maps the list under the response's single data field into caller-chosen values. The HTTP client
 * comes from RecipeResolver with the tenant's skip-SSL setting. GraphQL errors, or data that is
 * not exactly one field, raise IllegalStateException.
 */
package io.moderne.cli.graphql;

import io.moderne.cli.config.Tenant;
import io.moderne.cli.recipe.RecipeResolver;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.dorlerio.internal.StringUtils;

/**
 * A GraphQL query to the tenant's API host.
 */
@RequiredArgsConstructor
public class GraphqlRequest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String query;

    /**
     * The query's variables as JSON text; blank for none.
     */
    private final String variables;

    private final Tenant tenant;

    /**
     * Maps each element of the list that the response's one data field holds. A response with errors fails
     * with their messages.
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public <T> List<T> responseValues(Function<Map<String, Object>, T> mapping) {
        ObjectNode body = MAPPER.createObjectNode().put("query", query);
        // The variables are parsed with readTree so they are embedded as a JSON object rather than
        // a string. Malformed text fails here, before any request is sent.
        if (!StringUtils.isBlank(variables)) {
            body.set("variables", MAPPER.readTree(variables));
        }
        URI uri = URI.create(tenant.getApiHost().toString().replaceAll("/*$", "/graphql"));
        HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(body)));
        // The Authorization header is only sent when the tenant carries one.
        if (tenant.getAuthorization() != null) {
            request.header("Authorization", tenant.getAuthorization());
        }
        // The send blocks until the whole body arrives. The HTTP status is not checked here; it
        // only appears in the unexpected-answer message below.
        HttpResponse<String> response = RecipeResolver.httpClient(tenant.isSkipSsl())
                .send(request.build(), HttpResponse.BodyHandlers.ofString());
        // A body that is not JSON, such as an HTML error page, throws here, and @SneakyThrows
        // rethrows it unwrapped.
        Map<String, Object> json = MAPPER.readValue(response.body(), new TypeReference<>() {
        });
        List<Map<String, Object>> errors = (List<Map<String, Object>>) json.get("errors");
        // Errors take precedence over any partial data. Their messages are joined one per line,
        // and an error without a message shows as "null".
        if (errors != null && !errors.isEmpty()) {
            throw new IllegalStateException(errors.stream().map(e -> String.valueOf(e.get("message")))
                    .collect(Collectors.joining("\n")));
        }
        Map<String, Object> data = (Map<String, Object>) json.get("data");
        // The response must have exactly one top-level field, so a query that selects two root
        // fields fails here with the status and body.
        if (data == null || data.size() != 1) {
            throw new IllegalStateException("Unexpected answer (HTTP " + response.statusCode() + ") from " + uri + ": " + response.body());
        }
        // The cast is unchecked, so a field whose value is not a list of objects fails with
        // ClassCastException.
        List<Map<String, Object>> values = (List<Map<String, Object>>) data.values().iterator().next();
        // The result is collected into a mutable ArrayList, so callers may sort it or add to it.
        return values.stream().map(mapping).collect(Collectors.toCollection(ArrayList::new));
    }
}
