/**
 * Makes JSpecify non-null the default for this package's types.
 */
@NullMarked
package io.moderne.cli.modjava.commands;

import org.jspecify.annotations.NullMarked;
