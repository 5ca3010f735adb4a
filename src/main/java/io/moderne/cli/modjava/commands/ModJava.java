/*
 * Entry point for the mod-java command line: picocli reads the subcommand classes from the
 * annotation, parses the arguments, runs the selected subcommand and hands its exit code back to
 * the operating system.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.modjava.commands.bazel.BuildBazel;
import io.moderne.cli.modjava.commands.devcenter.GenerateDevcenter;
import io.moderne.cli.modjava.commands.log.AppendBuildLogManifest;
import io.moderne.cli.modjava.commands.log.AppendRunLogManifest;
import io.moderne.cli.modjava.commands.recipe.InstallRecipes;
import io.moderne.cli.modjava.commands.recipe.ModerneSync;
import io.moderne.cli.modjava.commands.run.Run;
import io.moderne.cli.modjava.commands.study.CsvToExcel;

import picocli.CommandLine;

@CommandLine.Command(
        name = "mod-java",
        description = "Automated code remediation.",
        subcommands = {
                Afterburner.class,
                CommandLine.HelpCommand.class,
                Build.class,
                BuildBazel.class,
                InstallRecipes.class,
                ModerneSync.class,
                Run.class,
                CsvToExcel.class,
                AppendBuildLogManifest.class,
                AppendRunLogManifest.class,
                GenerateDevcenter.class
        }
)
public class ModJava {


    public static void main(String[] args) {
        // Set before the CommandLine is created, so picocli reads it when it processes the command
        // annotations.
        System.setProperty("picocli.disable.closures", "true");
        ModJava modJava = new ModJava();
        // Dispatches to the subcommand named in args and returns its exit code instead of
        // throwing.
        int exitCode = new CommandLine(modJava).execute(args);
        System.exit(exitCode);
    }
}
