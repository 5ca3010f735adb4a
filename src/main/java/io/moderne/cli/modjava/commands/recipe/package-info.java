@NullMarked
package io.moderne.cli.modjava.commands.recipe;

import org.jspecify.annotations.NullMarked;
