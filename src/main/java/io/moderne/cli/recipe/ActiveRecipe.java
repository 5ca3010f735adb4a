package io.moderne.cli.recipe;

import java.util.Map;

public class ActiveRecipe {
    public static ActiveRecipe load() {
        throw new UnsupportedOperationException("not yet");
    }

    public RunnableRecipe configure(Map<String, Object> options) {
        throw new UnsupportedOperationException("not yet");
    }
}
