/**
 * Makes types in this package non-null by default under JSpecify, so nullable ones must be
 * annotated explicitly.
 */
@NullMarked
package io.moderne.cli.modjava.commands.bazel;

import org.jspecify.annotations.NullMarked;
