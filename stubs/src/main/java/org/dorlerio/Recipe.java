/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import lombok.SneakyThrows;

import org.dorlerio.internal.lang.Nullable;

/**
 * A recipe changes or marks source files in {@link #visit}. Its options are its non-static,
 * non-final fields; an option not annotated {@link Nullable} is required. Its data tables are
 * final fields that it fills with {@link DataTable#insertRow}.
 */
public abstract class Recipe {
    public String getName() {
        return getClass().getName();
    }

    /**
     * Returns the file changed, or the same instance when the recipe leaves it as it is.
     */
    public SourceFile visit(SourceFile sourceFile, ExecutionContext ctx) {
        return sourceFile;
    }

    @SneakyThrows
    public void validateAll(ExecutionContext ctx, List<Validated<Object>> acc) {
        for (Field field : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) ||
                field.isAnnotationPresent(Nullable.class)) {
                continue;
            }
            field.setAccessible(true);
            if (field.get(this) == null) {
                acc.add(new Validated.Invalid<>(field.getName(), "is required"));
            }
        }
    }
}
