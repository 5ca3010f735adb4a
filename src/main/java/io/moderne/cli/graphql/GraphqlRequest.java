package io.moderne.cli.graphql;

import io.moderne.cli.config.Tenant;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class GraphqlRequest {
    public GraphqlRequest(String query, String variables, Tenant tenant) {
    }

    public <T> List<T> responseValues(Function<Map<String, Object>, T> mapping) {
        throw new UnsupportedOperationException("not yet");
    }
}
