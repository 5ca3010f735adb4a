package io.moderne.cli.modjava.commands.study;

import io.moderne.cli.modjava.commands.ModJavaCommand;

import org.dorlerio.polyglot.ProgressBar;

import picocli.CommandLine;

@CommandLine.Command(name = "csv-to-excel")
public class CsvToExcel extends ModJavaCommand {
    @Override
    public void doRun(ProgressBar progressBar) {
        throw new UnsupportedOperationException("not yet");
    }
}
