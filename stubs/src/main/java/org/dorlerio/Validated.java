/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio;

import java.util.List;

import lombok.Value;

public interface Validated<T> {
    List<Invalid<T>> failures();

    @Value
    class Invalid<T> implements Validated<T> {
        String property;
        String message;

        @Override
        public List<Invalid<T>> failures() {
            return List.of(this);
        }
    }
}
