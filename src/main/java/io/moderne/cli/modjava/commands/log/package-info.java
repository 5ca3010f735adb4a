@NullMarked
package io.moderne.cli.modjava.commands.log;

import org.jspecify.annotations.NullMarked;
